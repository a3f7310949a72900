package com.selmetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.selmetia.contacts.ContactSync;
import com.selmetia.contacts.ContactsSyncObserver;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.location.LocationTracker;
import com.selmetia.network.AppConfig;
import com.selmetia.network.HttpHelper;
import com.selmetia.util.FileDownloader;
import com.selmetia.util.Prefs;
import com.selmetia.xmpp.CacheManager;

import apiserver.ApiServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each test gets the server replacement on this machine, and the app's settings point at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    protected ApiServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        AppConfig.serverUrl = server.url();
        AppConfig.syncServerUrl = server.url();
        AppConfig.xmppHost = "127.0.0.1";
        AppConfig.xmppPort = 5222;
        AppConfig.xmppServiceName = "localhost";
        context = RuntimeEnvironment.getApplication();
        forgetCopiedNumbers();
        earlierThreads = Thread.getAllStackTraces().keySet();
    }

    @After
    public void stopServer() throws Exception {
        awaitAppThreads();
        Object chat = singleton(CacheManager.class);
        if (chat != null) {
            ((CacheManager) chat).close();
        }
        // the app's singletons outlive a test in Robolectric's sandbox; each test starts afresh
        for (Class<?> c : new Class<?>[] {CacheManager.class, HowfarDatabaseHelper.class,
                LocationTracker.class, ContactsSyncObserver.class, FileDownloader.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        forgetCopiedNumbers();
        HttpHelper.busy = false;
        server.stop();
    }

    /**
     * Lets the app's background threads that this test started end (5 s at most), so that none
     * of them writes into the next test's database.
     */
    private void awaitAppThreads() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && appThreadsRunning()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Set<Thread> earlierThreads;

    private boolean appThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (earlierThreads.contains(t.getKey())) {
                continue;
            }
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith("com.selmetia.")) {
                    return true;
                }
            }
        }
        return false;
    }

    // the numbers of the last phone-book copy live in a static map that outlives a test
    private static void forgetCopiedNumbers() throws Exception {
        Field copied = ContactSync.class.getDeclaredField("numbersById");
        copied.setAccessible(true);
        copied.set(null, null);
    }

    private static Object singleton(Class<?> c) throws Exception {
        Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        return f.get(null);
    }

    private static long lastNumber;

    /** A phone number (no "+") that no earlier test or run has used on prosody. */
    protected static synchronized String newNumber() {
        lastNumber = Math.max(lastNumber + 1, System.currentTimeMillis() % 10000000000L);
        return "1" + String.format("%010d", lastNumber);
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while (for work that has no visible end). */
    protected void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A screen laid over another hides it and takes the taps meant for the one below. */
    protected static void assertCovers(View root) {
        assertTrue(root.isClickable());
        assertEquals(255, ((ColorDrawable) root.getBackground()).getAlpha());
    }

    /** POSTs a form to the server as another client would; returns the JSON reply. */
    protected JSONObject api(String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(server.url() + "/api/index.php")
                .openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = con.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers a user on the server (sendsms, verifysms) and names it; returns its session id. */
    protected String register(String number, String name) throws Exception {
        api("api", "sendsms", "username", "+" + number, "cc", "1");
        String pin = server.lastPin(number);
        String session = api("api", "verifysms", "username", "+" + number, "pin", pin)
                .getString("sessionid");
        api("api", "saveprofile", "username", "+" + number, "sessionid", session, "name", name,
                "age", "1990", "gender", "0");
        return session;
    }

    /** Registers the user and stores on the device what the app keeps after logging in. */
    protected void logIn(String number, String name) throws Exception {
        String session = register(number, name);
        Prefs.putString(context, "user-name", number);
        Prefs.putString(context, "username", name);
        Prefs.putString(context, "pin", server.user(number).pin);
        Prefs.putString(context, "session-id", session);
        Prefs.putBoolean(context, "user-logged-in", true);
        Prefs.putBoolean(context, "user-profile-setup", true);
    }
}
