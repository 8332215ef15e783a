// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests;

/**
 * Part of the stand-in Instagram client (see Instagram4Android): a GET request to an API path,
 * answered with JSON of the given result type.
 */
public abstract class InstagramRequest<T> {
    private final String url;
    private final Class<T> resultClass;

    /**
     * Here a request is only a fixed GET path and a result class; the library's requests send and
     * parse their own calls.
     */
    protected InstagramRequest(String url, Class<T> resultClass) {
        this.url = url;
        this.resultClass = resultClass;
    }

    /** The path and query below the API's base URL. */
    public String getUrl() {
        return url;
    }

    public Class<T> getResultClass() {
        return resultClass;
    }
}
