package ma.newsdisplay.map.mapnewsdisplay;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import ma.newsdisplay.map.mapnewsdisplay.fragments.ExceptionManager;
import ma.newsdisplay.map.mapnewsdisplay.model.MapUser;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the site stand-in (stubs/site.py) on the app's host_name port, resets the
 * app's singletons between Robolectric tests, and waits on the main Looper.
 */
public final class TestSupport {
    public static final String SITE = "http://localhost:8095";
    public static final String SUBSCRIBER_DATA = "src/test/resources/site-subscriber.json";
    private static Process site;

    private TestSupport() {
    }

    /** Starts the stand-in with the shipped data plus the given test data files. */
    public static void startSite(String... extraData) throws Exception {
        stopSite();
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/site.py", "--data", "stubs/site-data.json"));
        for (String data : extraData) {
            cmd.add("--data");
            cmd.add(data);
        }
        site = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(site.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.contains("listening")) {
            throw new IllegalStateException("site stand-in did not start: " + line);
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) { }
            } catch (Exception ignored) { }
        });
        drain.setDaemon(true);
        drain.start();
    }

    public static void stopSite() throws InterruptedException {
        if (site != null) {
            site.destroy();
            site.waitFor();
            site = null;
        }
    }

    /** Clears the app's singletons, which outlive one Robolectric test in the same JVM (AppController is made anew for each test). */
    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{SessionManager.class, CommunicationManger.class, ExceptionManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Idles the main Looper until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, condition, 10000);
    }

    /** The activities started so far, after the replies already sent (two seconds) have been handled. */
    public static List<String> startedActivities() throws InterruptedException {
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    /** Sends a request to the stand-in as another client would; returns the status and body. */
    public static String[] http(String method, String path, String basicUser, String basicPass, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(SITE + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (basicUser != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((basicUser + ":" + basicPass).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new String[]{String.valueOf(response.statusCode()), response.body()};
    }

    /**
     * Logs in on the stand-in and stores the session user the way LoginActivity does for a
     * subscriber (name, typed user, password, language, subscriber flag, sid as lastlogin).
     */
    public static MapUser storeSubscriber(String name, String pass, String language) throws Exception {
        JSONObject login = new JSONObject(http("POST", "/user/login?_format=json", null, null,
                new JSONObject().put("name", name).put("pass", pass).toString())[1]);
        JSONObject current = login.getJSONObject("current_user");
        MapUser user = new MapUser(current.getInt("uid"), current.getString("name"), name, pass, language);
        user.setAbonne(true);
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.SaveUser(user);
        // SaveUser stores the user again when its own requests are answered (sid, then uuid).
        waitFor("the stored user complete", () -> session.getMapUSer() != null && session.getMapUSer().getUuid() != null);
        return user;
    }
}
