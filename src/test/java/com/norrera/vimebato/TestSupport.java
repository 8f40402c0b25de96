package com.norrera.vimebato;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrera.vimebato.data.PREFS;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the backend stand-in over HTTP, fresh prefs, and waiting on the app's background work. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Posts form fields (name, value, name, value, ...) to the backend's file and answers its JSON. */
    public static JSONObject post(String file, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (i > 0) body.append('&');
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL("http://backend.example/vimebato/" + file).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /** A new address, unique in this run. */
    public static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /** The password that the backend mailed last to this address. */
    public static String mailedPassword(String email) throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/mailbox", email)), StandardCharsets.UTF_8).trim();
    }

    /** Registers a user through the backend as the app does, names it, and answers its id. */
    public static String newUser(String name) throws Exception {
        String email = newEmail();
        post("submitemail.php", "email", email);
        String id = post("login.php", "email", email, "password", mailedPassword(email)).getString("message");
        post("editinfo.php", "user_id", id, "name", name);
        return id;
    }

    /** Makes two users friends: a request from a, accepted by b. */
    public static void befriend(String a, String b) throws Exception {
        post("addfriends.php", "user_id1", a, "user_id2", b);
        JSONObject waiting = post("acceptfriends.php", "user_id2", b).getJSONArray("followerlist").getJSONObject(0);
        post("acceptfriends.php", "id_friend", String.valueOf(waiting.getInt("id_friend")), "status", "2");
    }

    /** Drops the prefs that PREFS keeps from an earlier test's application, and logs this user in. */
    public static PREFS logIn(String userId) throws Exception {
        Field pref = PREFS.class.getDeclaredField("pref");
        pref.setAccessible(true);
        pref.set(null, null);
        PREFS prefs = PREFS.getInstance(RuntimeEnvironment.getApplication());
        prefs.putStringParams("userId", userId);
        return prefs;
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    /**
     * Hands a server's reply (or "" for a failed request) to onPostExecute of the owner's own task, an inner class
     * named by its simple name, as AsyncTask does after doInBackground: for replies the stand-in never gives.
     */
    public static void reply(Object owner, String task, Object result) throws Throwable {
        for (Class<?> inner : owner.getClass().getDeclaredClasses()) {
            if (!inner.getSimpleName().equals(task)) continue;
            Constructor<?> make = inner.getDeclaredConstructors()[0];
            make.setAccessible(true);
            Method post = inner.getDeclaredMethod("onPostExecute", result.getClass());
            post.setAccessible(true);
            try {
                post.invoke(make.newInstance(owner), result);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return;
        }
        throw new AssertionError("no task " + task);
    }
}
