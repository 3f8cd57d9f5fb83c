package com.quarevan.snowexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import com.quarevan.snowexpo.activity.LoginActivity;
import com.quarevan.snowexpo.activity.MineActivity;
import com.quarevan.snowexpo.activity.RegisterActivity;
import com.quarevan.snowexpo.utils.SharedPreferencesUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the app's tests share: starting the launcher activity as the host does, idling the paused
 * main looper until a condition holds, and reading the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public abstract class AppTest {
    private static int testCount;

    @Before
    public void moveClockPastEarlierTests() {
        // App classes keep their statics between tests while each test restarts the fake clock,
        // so every test starts well after the clicks of the ones before it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10_000L * ++testCount));
    }

    @Before
    public void waitForBackend() throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        for (int port : new int[]{443, 80}) {
            while (true) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("the backend stand-in is not answering on port " + port);
                    }
                    Thread.sleep(200);
                }
            }
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest names for the launcher intent. */
    @SuppressWarnings("unchecked")
    static ActivityController<?> launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Idles the main looper, letting answers from other threads arrive, until the condition holds. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The rows of a list, without its header and footer views. */
    static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Taps a row of a list as a user does, and returns the activity that the tap started. */
    static Intent tapRow(Activity activity, ListView list, int row) {
        int position = list.getHeaderViewsCount() + row;
        View view = list.getAdapter().getView(position, null, list);
        if (!list.performItemClick(view, position, list.getItemIdAtPosition(position))) {
            view.performClick();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps a view after the double-click window, as a user's second tap would come. */
    static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The last code that the backend stand-in sent to the phone, from its SMS outbox. */
    static String lastCode(String phone) throws IOException {
        String code = null;
        for (String line : Files.readAllLines(Paths.get("target/backend/outbox.txt"))) {
            if (line.startsWith(phone + " ")) {
                code = line.substring(phone.length() + 1);
            }
        }
        return code;
    }

    static String newPhone() {
        return "137" + String.format("%08d", new java.security.SecureRandom().nextInt(100_000_000));
    }

    /** Posts JSON to the backend stand-in as the app does and returns its answer. */
    static JSONObject post(String action, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example/?m=app&c=app_my_data&a=" + action).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers a new personal account through the stand-in's API, as RegisterActivity does. */
    static void register(String phone, String name, String password) throws Exception {
        String time = String.valueOf(System.nanoTime());
        post("app_register_chkcode", new JSONObject().put("tel", phone).put("timestamp", time).put("signType", "1")
                .put("sign", RegisterActivity.md5("tel=" + phone + "&timestamp=" + time + "&tel=" + phone + "&signType=1")));
        post("app_register", new JSONObject().put("CInameTmp", name).put("CustomAccountTmp", phone).put("timeStamp", "salt1")
                .put("CIPwdTmp", RegisterActivity.md5(RegisterActivity.md5(password) + "salt1"))
                .put("timestamp", time).put("chkcode", lastCode(phone)));
    }

    /** The account's profile as app_login answers it, or null when the password is refused. */
    static JSONObject profile(String account, String password) throws Exception {
        String salt = post("app_login_code", new JSONObject().put("CustomAccount1", account)).optString("data");
        JSONObject answer = post("app_login", new JSONObject().put("CustomAccount1", account)
                .put("CustomPwd1", RegisterActivity.md5(RegisterActivity.md5(password) + salt)));
        return "200".equals(answer.getString("code")) ? answer.getJSONObject("data") : null;
    }

    /** Opens the profile screen of the logged-in user and waits for the server's answer. */
    static Activity openProfile() {
        Activity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        assertTrue(waitFor(() -> mine.findViewById(R.id.txt1_realname) != null));
        return mine;
    }

    /** Destroys the screen and checks that its carousel no longer turns. */
    static void assertCarouselStopsAtDestroy(ActivityController<?> controller, ViewPager carousel) {
        int page = carousel.getCurrentItem();
        controller.destroy();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(page, carousel.getCurrentItem());
    }

    /** Registers a new personal account and logs in with it; returns its phone. */
    static String newUser() throws Exception {
        String phone = newPhone();
        register(phone, "user" + phone, "skiing1");
        logIn(phone, "skiing1");
        return phone;
    }

    /** Logs in through LoginActivity, as a user does from the me tab. */
    static void logIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_username, account);
        type(login, R.id.edit_password, password);
        ((CheckBox) login.findViewById(R.id.chk_private)).setChecked(true);
        tap(login.findViewById(R.id.btn_login));
        if (!waitFor(() -> !((String) SharedPreferencesUtils.get(login, "loginState", "")).isEmpty())) {
            throw new AssertionError("login failed for " + account);
        }
    }
}
