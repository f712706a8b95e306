package jp.co.evbelio.globalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.kii.cloud.storage.KiiUser;
import com.kii.cloud.storage.callback.KiiUserCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.users.User;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stub server runs, its data is reset before each test, and the
 * app's process-wide singletons are cleared after each one (Robolectric keeps static state
 * between tests, while each test gets a new Application and files dir).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Singletons holding a Context or a user of the previous test. */
    private static final String[] SINGLETON_HOLDERS = {
            "jp.co.evbelio.globalchat.users.User",
            "jp.co.evbelio.globalchat.api.ApiClient",
            "jp.co.evbelio.globalchat.api.MasterDataApiClient",
            "jp.co.evbelio.globalchat.aws.AWSClient",
            "jp.co.evbelio.globalchat.chat.ChatClient",
            "jp.co.evbelio.globalchat.TutorialManager",
            "jp.co.evbelio.globalchat.TutorialV2Manager",
            "jp.co.evbelio.globalchat.people.PeopleSearchParameters",
            "jp.co.evbelio.globalchat.utils.LanguageManager",
            "jp.co.evbelio.globalchat.utils.GlideUrlFactory",
            "jp.co.evbelio.globalchat.youtube.YouTubeClient",
            "jp.co.evbelio.globalchat.search.image.SearchImageClient",
            "com.google.android.gms.analytics.GoogleAnalytics",
            "com.kii.cloud.storage.KiiStore",
    };

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void resetServer() {
        admin("reset", "{}");
    }

    @After
    public void clearSingletons() throws Exception {
        // Lets late answers (image loads, network, chat callbacks) land while this test's app
        // still exists, rather than in the next test's start-up.
        settle(300);
        for (String name : SINGLETON_HOLDERS) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getName().equals("lastTime")) continue;
                f.setAccessible(true);
                if (f.get(null) instanceof com.android.volley.RequestQueue) {
                    ((com.android.volley.RequestQueue) f.get(null)).stop();
                }
                if (!f.getType().isPrimitive()) f.set(null, null);
                else if (f.getType() == boolean.class) f.setBoolean(null, false);
            }
        }
    }

    /**
     * Signs the current install up as a registered user (as RegisterFragment does through
     * ApiClient.updateMe) and leaves the tutorial, so that the app opens its main screen.
     */
    protected static User signUp(String nickname, String countryCode, int sex) {
        Context c = RuntimeEnvironment.getApplication();
        HashMap<String, Object> params = new HashMap<>();
        params.put("nickname", nickname);
        params.put("comment", "");
        params.put("country_code", countryCode);
        params.put("sex", sex);
        final boolean[] done = new boolean[1];
        ApiClient.getInstance(c).updateMe(params).subscribe(r -> done[0] = true,
                e -> { throw new AssertionError(e); });
        waitFor("sign-up", () -> done[0]);
        TutorialV2Manager.sharedInstance().setState(TutorialV2Manager.State.DEFAULT);
        return User.currentUser(c);
    }

    /** POSTs to the stub server's admin path, e.g. admin("status", "{\"status\":503}"). */
    protected static void admin(String path, String json) {
        http("POST", "admin/" + path, null, json);
    }

    /**
     * A call to the stub server as another device makes it (the path after the host, or a full
     * URL), with a bearer token when given; answers "<status> <body>".
     */
    protected static String http(String method, String path, String token, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : "http://localhost:18080/" + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new AssertionError(method + " " + path, e);
        }
    }

    /** The same call, which must succeed; answers its JSON body. */
    protected static JsonElement json(String method, String path, String token, String json) {
        String answer = http(method, path, token, json);
        assertTrue(method + " " + path + " -> " + answer, answer.startsWith("2"));
        return JsonParser.parseString(answer.substring(4));
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets background work and the main looper settle for a while. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity an earlier one asked for, as the system would. */
    protected static <T extends Activity> T startNext(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Answers the image picker the activity started (ACTION_OPEN_DOCUMENT) as a gallery app
     * would: with a JPEG written to the cache dir.
     */
    protected static void answerPicker(Activity activity) throws IOException {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFD32F2F);
        try (FileOutputStream os = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        Intent result = new Intent().setData(Uri.fromFile(photo)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
    }

    /**
     * Another person, signed up over HTTP from another device (password "pw"); more holds further
     * profile fields as JSON members, e.g. ",\"sex\":2".
     */
    protected static class OtherUser {
        public final String username = UUID.randomUUID().toString();
        public final String nickname;
        public final String country;
        public final String token;
        public final long id;
        public KiiUser kii;

        public OtherUser(String nickname, String country, String more) {
            this.nickname = nickname;
            this.country = country;
            token = json("POST", "api/access_tokens", null, "{\"username\":\"" + username + "\",\"password\":\"pw\"}")
                    .getAsJsonObject().get("access_token").getAsString();
            id = json("PUT", "api/me", token, "{\"nickname\":\"" + nickname + "\",\"country_code\":\"" + country + "\"" + more + "}")
                    .getAsJsonObject().get("id").getAsLong();
        }

        /** A Kii account, as ChatClient.login would make, whose URI the profile holds. */
        public OtherUser withKii() {
            kii = KiiUser.createWithUsername(username);
            kii.register(new KiiUserCallBack() {}, "pw");
            json("PUT", "api/me", token, "{\"kii_user_uri\":\"" + kii.toUri() + "\"}");
            backToMe();
            return this;
        }

        /** Registering took the JVM-wide Kii session: back to the app's user, or to nobody while it has no Kii account. */
        public static void backToMe() {
            try {
                Field current = Class.forName("com.kii.cloud.storage.KiiStore").getDeclaredField("currentUserId");
                current.setAccessible(true);
                current.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            User me = User.currentUser(RuntimeEnvironment.getApplication());
            KiiUser.logIn(new KiiUserCallBack() {}, me.getUsername(), me.getPassword());
        }
    }

    /** As after a restart: the signed-in user is rebuilt from its stored name and token alone. */
    protected static void forgetLoadedUser() throws ReflectiveOperationException {
        Field current = User.class.getDeclaredField("mCurrentUser");
        current.setAccessible(true);
        current.set(null, null);
    }

    /**
     * Runs the step with the app's network held, so that its answers come once the screens the
     * step opens are up, as on a device (under Robolectric a local answer would otherwise come
     * before the toolbar menu, and so the badge, exist).
     */
    protected static <T> T beforeAnswers(Supplier<T> step) {
        RequestQueue network = ApiClient.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        network.stop();
        // A dispatcher that was busy with a request when stopped can miss the interrupt that ends
        // it and take the next request: interrupt each until it has ended.
        try {
            for (String name : new String[] {"mCacheDispatcher", "mDispatchers"}) {
                Field f = RequestQueue.class.getDeclaredField(name);
                f.setAccessible(true);
                Object held = f.get(network);
                for (Object t : held instanceof Object[] ? (Object[]) held : new Object[] {held}) {
                    while (t != null && ((Thread) t).isAlive()) {
                        ((Thread) t).interrupt();
                        ((Thread) t).join(10);
                    }
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        T result = step.get();
        network.start();
        return result;
    }

    /** Every text shown under the view, in layout order. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
