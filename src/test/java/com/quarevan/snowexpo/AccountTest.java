/*
 * Robolectric tests that drive the login, registration and password-reset screens through their
 * views. Each test checks the validation toasts in order before a successful run, then checks the
 * stored preferences or the next activity started. Server answers arrive asynchronously, so those
 * results are awaited with waitFor instead of read at once. tap, type, waitFor, newPhone,
 * lastCode, register, profile and context are inherited from AppTest.
 */
package com.quarevan.snowexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quarevan.snowexpo.activity.FindPwdActivity;
import com.quarevan.snowexpo.activity.LoginActivity;
import com.quarevan.snowexpo.activity.RegisterActivity;
import com.quarevan.snowexpo.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


public class AccountTest extends AppTest {
    /**
     * A missing key reads as the empty default, which the failed-login check below compares
     * against.
     */
    private static String pref(String key) {
        return (String) SharedPreferencesUtils.get(context(), key, "");
    }

    @Test
    public void loginChecksTheFormThenTheServerAndSavesTheUser() throws Exception {
        // setup runs the activity through create, start and resume so its views are ready to use.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each tap follows one more filled field, so the toasts show the order the form checks run
        // in: phone, password, then the agreement box.
        tap(login.findViewById(R.id.btn_login));
        assertEquals("手机号不可为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edit_username, "13800000001");
        tap(login.findViewById(R.id.btn_login));
        assertEquals("密码不可为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edit_password, "wrong-password");
        tap(login.findViewById(R.id.btn_login));
        assertEquals("请阅读并同意用户服务协议和隐私政策", ShadowToast.getTextOfLatestToast());
        ((CheckBox) login.findViewById(R.id.chk_private)).setChecked(true);
        tap(login.findViewById(R.id.btn_login));
        // A wrong password gets past the form to the server, so the toast is awaited, and
        // loginState must stay unset.
        assertTrue(waitFor(() -> ShadowToast.showedToast("用户名或密码错误")));
        assertEquals("", pref("loginState"));

        type(login, R.id.edit_password, "snow123");
        tap(login.findViewById(R.id.btn_login));
        assertTrue(waitFor(() -> ShadowToast.showedToast("登录成功")));
        // On success loginState holds the user as JSON, and phone, username, password and nickname
        // are also saved as separate keys.
        assertEquals("liming", new JSONObject(pref("loginState")).getString("username"));
        assertEquals("13800000001", pref("phone"));
        assertEquals("liming", pref("username"));
        assertEquals("snow123", pref("password"));
        assertEquals("小明", pref("nickname"));
        // Runs main-looper tasks due within two seconds, after which the login screen must be
        // finishing.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerSendsACodeChecksTheFormAndCreatesTheAccount() throws Exception {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Button getCode = register.findViewById(R.id.btn_getcode);
        // Seven digits fail the phone check before any request is sent.
        type(register, R.id.edit_phone, "1380000");
        tap(getCode);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        String phone = newPhone();
        type(register, R.id.edit_phone, phone);
        tap(getCode);
        assertTrue(waitFor(() -> ShadowToast.showedToast("请输入接收到的短信验证码")));
        // While the countdown runs, the button text is digits followed by 秒.
        assertTrue(getCode.getText().toString().matches("\\d+秒"));
        type(register, R.id.edit_username, "user" + phone);
        type(register, R.id.edit_pwd, "skiing1");
        type(register, R.id.edit_repwd, "skiing2");
        // The correct code with mismatched passwords isolates the password check.
        type(register, R.id.edit_code, lastCode(phone));
        ((CheckBox) register.findViewById(R.id.chk_private)).setChecked(true);
        tap(register.findViewById(R.id.btn_register));
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());

        type(register, R.id.edit_repwd, "skiing1");
        // An empty code is rejected by the form, so the toast is read without waiting.
        type(register, R.id.edit_code, "");
        tap(register.findViewById(R.id.btn_register));
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code sure to differ from the real one: 111111 when the real code is
        // 000000, otherwise 000000.
        type(register, R.id.edit_code, "000000".equals(lastCode(phone)) ? "111111" : "000000");
        tap(register.findViewById(R.id.btn_register));
        assertTrue(waitFor(() -> ShadowToast.showedToast("验证码错误")));

        type(register, R.id.edit_code, lastCode(phone));
        tap(register.findViewById(R.id.btn_register));
        assertTrue(waitFor(() -> ShadowToast.showedToast("注册成功")));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // The intent the activity launched, checked for its target screen and the phone extra
        // passed on to login.
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(phone, next.getStringExtra("phone"));
        // Looking the account up with the chosen password confirms it was created with that
        // username.
        assertEquals("user" + phone, profile(phone, "skiing1").getString("username"));
    }

    @Test
    public void findPasswordChecksTheFormThenResetsThePassword() throws Exception {
        String phone = newPhone();
        // Registers the account first and keeps its code, so the reset request can be shown to
        // send a different one.
        register(phone, "user" + phone, "oldpass1");
        String registerCode = lastCode(phone);
        Activity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        type(find, R.id.edit_phone, phone);
        tap(find.findViewById(R.id.btn_getcode));
        assertTrue(waitFor(() -> ShadowToast.showedToast("请输入接收到的短信验证码")));
        String code = lastCode(phone);
        assertNotEquals(registerCode, code);

        type(find, R.id.edit_pwd, "newpass1");
        type(find, R.id.edit_repwd, "newpass2");
        type(find, R.id.edit_code, code);
        tap(find.findViewById(R.id.btn_submit));
        // This screen shows the mismatch in txt_error rather than in a toast.
        assertEquals("两次输入密码不一致", ((TextView) find.findViewById(R.id.txt_error)).getText().toString());

        type(find, R.id.edit_repwd, "newpass1");
        type(find, R.id.edit_code, "000000".equals(code) ? "111111" : "000000");
        tap(find.findViewById(R.id.btn_submit));
        assertTrue(waitFor(() -> ShadowToast.showedToast("验证码错误")));
        // The latest dialog must no longer be showing once the rejection arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(find, R.id.edit_code, code);
        tap(find.findViewById(R.id.btn_submit));
        assertTrue(waitFor(() -> ShadowToast.showedToast("密码修改成功")));
        Intent next = shadowOf(find).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The new password now finds the profile, and the old one finds none.
        assertNotNull(profile(phone, "newpass1"));
        assertNull(profile(phone, "oldpass1"));
    }
}
