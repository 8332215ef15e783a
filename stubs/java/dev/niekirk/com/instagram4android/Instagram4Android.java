// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import dev.niekirk.com.instagram4android.requests.InstagramRequest;
import dev.niekirk.com.instagram4android.requests.payload.InstagramLoginResult;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the Instagram client library, which no registry serves: only the members that the
 * app calls. Every call is an HTTP request to Instagram's API, and each answer's JSON is parsed
 * into the payload classes with Gson.
 * <p>
 * The system property {@value #BASE_URL_PROPERTY}, when set to a base URL such as
 * http://127.0.0.1:8080, points the client at that server: the OkHttp client from
 * {@link #getClient()}, which the API calls use too, sends every request for an Instagram host
 * there, path and query kept. Unset, the real hosts are used.
 */
public class Instagram4Android {
    public static final String BASE_URL_PROPERTY = "instagram.base.url";
    private static final String API_URL = "https://i.instagram.com/api/v1/";

    private final Gson gson = new Gson();
    private String username;
    private final String password;
    private OkHttpClient client;
    private boolean loggedIn;

    private Instagram4Android(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds the HTTP client; call it before anything else. */
    public void setup() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Only this stub reads this property and redirects Instagram hosts to another server; the
        // library itself has no such setting and always talks to Instagram's own hosts.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl != null && !baseUrl.isEmpty()) {
            HttpUrl target = HttpUrl.get(baseUrl);
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                HttpUrl url = request.url();
                if (url.host().equals("instagram.com") || url.host().endsWith(".instagram.com")) {
                    url = url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
                    request = request.newBuilder().url(url).build();
                }
                return chain.proceed(request);
            });
        }
        client = builder.build();
    }

    /** Logs in with the username and password; a refusal is a result whose status is not "ok". */
    public InstagramLoginResult login() throws IOException {
        return logIn("accounts/login/", new FormBody.Builder().add("username", username).add("password", password).build());
    }

    /** Logs in with a Facebook access token, which is given in the password slot. */
    public InstagramLoginResult loginFb() throws IOException {
        return logIn("fb/facebook_signup/", new FormBody.Builder().add("fb_access_token", password).build());
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getUsername() {
        return username;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /** Sends an API request; an answer with an error status, such as an unknown user's, is an IOException. */
    public <T> T sendRequest(InstagramRequest<T> request) throws IOException {
        return call(new Request.Builder().url(API_URL + request.getUrl()).build(), request.getResultClass(), true);
    }

    private InstagramLoginResult logIn(String path, RequestBody form) throws IOException {
        InstagramLoginResult result = call(new Request.Builder().url(API_URL + path).post(form).build(), InstagramLoginResult.class, false);
        loggedIn = result != null && "ok".equals(result.getStatus());
        if (loggedIn) {
            username = result.getLogged_in_user().getUsername();
        }
        return result;
    }

    private <T> T call(Request request, Class<T> resultClass, boolean successOnly) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (successOnly && !response.isSuccessful()) {
                throw new IOException(request.url() + " answered " + response.code() + ": " + response.body().string());
            }
            return gson.fromJson(response.body().charStream(), resultClass);
        } catch (JsonParseException e) {
            throw new IOException("unreadable answer from " + request.url(), e);
        }
    }

    public static class Builder {
        private String username;
        private String password;

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Instagram4Android build() {
            return new Instagram4Android(username, password);
        }
    }
}
