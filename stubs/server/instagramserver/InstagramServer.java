// Stand-in for Instagram's servers, for the start and the tests; see README.md.
package instagramserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for Instagram's servers, which can't be had here: a small HTTP server on a free
 * loopback port that answers the app's API calls, the IGTV channel and video pages and the media
 * files, every answer computed from the request and the data file stubs/server/instagram-data.json
 * (accounts with password, Facebook token, whom they follow, story items, post-live broadcasts and
 * IGTV videos). Media comes from stubs/server/media/, with URLs pointing at this server.
 * Point the app's client at it with {@link #useForClient()}.
 */
public class InstagramServer {
    public static final String FOLDER = "stubs/server/";
    /** Users in one page of a following list. */
    static final int PAGE_SIZE = 10;
    private static final String SHARED_DATA = "<script type=\"text/javascript\">window._sharedData = ";

    private final Gson gson = new Gson();
    private final MockWebServer server = new MockWebServer();
    private final Map<Long, Account> byPk = new HashMap<>();
    private final Map<String, Account> byName = new HashMap<>();

    public InstagramServer() throws IOException {
        try (Reader reader = new FileReader(FOLDER + "instagram-data.json")) {
            for (Account account : gson.fromJson(reader, Data.class).accounts) {
                byPk.put(account.pk, account);
                byName.put(account.username, account);
            }
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (Exception e) {
                    return json(500, fail(e.toString()));
                }
            }
        });
    }

    public void start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** Sets the client's base-URL setting to this server. */
    public void useForClient() {
        System.setProperty("instagram.base.url", server.url("/").toString());
    }

    public int getRequestCount() {
        return server.getRequestCount();
    }

    /** The address of a file in stubs/server/media/. */
    public String media(String file) {
        return server.url("/media/" + file).toString();
    }

    /**
     * Requests are matched by path alone, with no session cookie or login checked, whereas
     * Instagram's API answers these calls only for a logged-in session.
     */
    private MockResponse answer(RecordedRequest request) throws IOException {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        Matcher m;
        if (path.equals("/api/v1/accounts/login/")) {
            Map<String, String> form = form(request.getBody());
            Account account = byName.get(form.get("username"));
            if (account == null || account.password == null) {
                return json(400, fail("The username you entered doesn't belong to an account."));
            }
            return account.password.equals(form.get("password")) ? loggedIn(account)
                    : json(400, fail("The password you entered is incorrect."));
        }
        if (path.equals("/api/v1/fb/facebook_signup/")) {
            String token = form(request.getBody()).get("fb_access_token");
            for (Account account : byPk.values()) {
                if (account.facebook_token != null && account.facebook_token.equals(token)) {
                    return loggedIn(account);
                }
            }
            return json(400, fail("Invalid Facebook access token."));
        }
        if ((m = match("/api/v1/users/([^/]+)/usernameinfo/", path)).matches()) {
            Account account = byName.get(decode(m.group(1)));
            return account == null ? json(404, fail("User not found")) : json(200, ok("user", user(account)));
        }
        if ((m = match("/api/v1/friendships/(\\d+)/following/", path)).matches()) {
            Account account = byPk.get(Long.parseLong(m.group(1)));
            if (account == null) {
                return json(404, fail("User not found"));
            }
            List<Long> following = account.following == null ? Collections.<Long>emptyList() : account.following;
            String maxId = url.queryParameter("max_id");
            int from = maxId == null ? 0 : Integer.parseInt(maxId);
            int to = Math.min(from + PAGE_SIZE, following.size());
            List<Object> users = new ArrayList<>();
            for (long pk : following.subList(from, to)) {
                Account followed = byPk.get(pk);
                users.add(map("pk", followed.pk, "username", followed.username, "profile_pic_url", picture(followed)));
            }
            Map<String, Object> page = ok("users", users);
            if (to < following.size()) {
                page.put("next_max_id", String.valueOf(to));
            }
            return json(200, page);
        }
        if ((m = match("/api/v1/feed/user/(\\d+)/story/", path)).matches()) {
            Account account = byPk.get(Long.parseLong(m.group(1)));
            if (account == null) {
                return json(404, fail("User not found"));
            }
            return json(200, storyFeed(account));
        }
        if ((m = match("/([^/]+)/channel/", path)).matches()) {
            Account account = byName.get(decode(m.group(1)));
            if (account == null) {
                return new MockResponse().setResponseCode(404);
            }
            List<Object> edges = new ArrayList<>();
            for (Igtv video : list(account.igtv)) {
                edges.add(map("node", map("shortcode", video.shortcode, "title", video.title,
                        "video_duration", video.duration, "is_video", true)));
            }
            return page(map("ProfilePage", Collections.singletonList(map("graphql", map("user",
                    map("edge_felix_video_timeline", map("edges", edges)))))));
        }
        if ((m = match("/tv/([^/]+)/?", path)).matches()) {
            for (Account account : byPk.values()) {
                for (Igtv video : list(account.igtv)) {
                    if (video.shortcode.equals(m.group(1))) {
                        return page(map("PostPage", Collections.singletonList(map("graphql", map("shortcode_media",
                                map("display_url", media(video.preview), "video_url", media(video.video),
                                        "thumbnail_src", media(video.preview)))))));
                    }
                }
            }
            return new MockResponse().setResponseCode(404);
        }
        // Media is served from the local media folder at this server's address, where Instagram
        // serves its files from its own media hosts.
        if ((m = match("/media/([^/]+)", path)).matches()) {
            File file = new File(FOLDER + "media", m.group(1));
            if (!file.isFile()) {
                return new MockResponse().setResponseCode(404);
            }
            String type = file.getName().endsWith(".png") ? "image/png" : "video/mp4";
            return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        }
        return new MockResponse().setResponseCode(404);
    }

    private Map<String, Object> storyFeed(Account account) {
        Map<String, Object> feed = ok("reel", null);
        if (!list(account.stories).isEmpty()) {
            List<Object> items = new ArrayList<>();
            for (Story story : account.stories) {
                if (story == null) {
                    items.add(null);
                    continue;
                }
                Map<String, Object> item = map("media_type", story.video == null ? 1 : 2,
                        "image_versions2", map("candidates", Collections.singletonList(map("url", media(story.image)))));
                if (story.video != null) {
                    item.put("video_versions", Collections.singletonList(map("url", media(story.video))));
                }
                items.add(item);
            }
            feed.put("reel", map("items", items));
        }
        if (!list(account.broadcasts).isEmpty()) {
            List<Object> broadcasts = new ArrayList<>();
            for (Broadcast broadcast : account.broadcasts) {
                String dash = server.url("/dash/" + broadcast.id + ".mpd").toString();
                broadcasts.add(map("id", broadcast.id, "cover_frame_url", media(broadcast.cover),
                        "dash_playback_url", dash, "dash_abr_playback_url", dash, "dash_manifest", manifest(broadcast)));
            }
            feed.put("post_live_item", map("broadcasts", broadcasts));
        }
        return feed;
    }

    private String manifest(Broadcast broadcast) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\"><Period>"
                + "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\"><Representation id=\"video\" bandwidth=\"100000\">"
                + "<BaseURL>" + media(broadcast.video) + "</BaseURL></Representation></AdaptationSet>"
                + "<AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\"><Representation id=\"audio\" bandwidth=\"16000\">"
                + "<BaseURL>" + media(broadcast.audio) + "</BaseURL></Representation></AdaptationSet>"
                + "</Period></MPD>";
    }

    private MockResponse loggedIn(Account account) {
        return json(200, ok("logged_in_user", user(account)));
    }

    private Map<String, Object> user(Account account) {
        return map("pk", account.pk, "username", account.username, "profile_pic_url", picture(account),
                "hd_profile_pic_url_info", map("url", picture(account)));
    }

    private String picture(Account account) {
        return media(account.picture == null ? "profile.png" : account.picture);
    }

    private MockResponse page(Map<String, Object> entryData) {
        return new MockResponse().setHeader("Content-Type", "text/html").setBody("<!DOCTYPE html><html><head>"
                + SHARED_DATA + gson.toJson(map("entry_data", entryData)) + "</script></head><body></body></html>");
    }

    private MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    private static Map<String, Object> ok(String key, Object value) {
        return map(key, value, "status", "ok");
    }

    private static Map<String, Object> fail(String message) {
        return map("status", "fail", "message", message);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> form(Buffer body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.readUtf8().split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
        }
        return form;
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }

    private static Matcher match(String regex, String path) {
        return Pattern.compile(regex).matcher(path);
    }

    private static <T> List<T> list(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }

    static class Data {
        List<Account> accounts;
    }

    static class Account {
        long pk;
        String username;
        String password;
        String facebook_token;
        String picture;
        List<Long> following;
        List<Story> stories;
        List<Broadcast> broadcasts;
        List<Igtv> igtv;
    }

    static class Story {
        String image;
        String video;
    }

    static class Broadcast {
        String id;
        String cover;
        String audio;
        String video;
    }

    static class Igtv {
        String shortcode;
        String title;
        double duration;
        String preview;
        String video;
    }
}
