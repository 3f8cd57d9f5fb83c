/*
 * Tests of flows that cross several screens: consent on first launch, the company page's call
 * confirmation, and rebinding the profile's phone with an SMS code. The test runner does not open
 * started activities, so each test reads the started intent and builds the next activity from it
 * by hand. Results go back the same way, through receiveResult. The phone test registers and logs
 * in a fresh account through the backend with newUser. It reads the SMS codes from the outbox file
 * and checks the final state with a fresh login through profile.
 */
package com.quarevan.snowexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.quarevan.snowexpo.activity.ChangeInfoActivity;
import com.quarevan.snowexpo.activity.DealerActivity;
import com.quarevan.snowexpo.activity.DisagreeActivity;
import com.quarevan.snowexpo.activity.PrivateDialogActivity;
import com.quarevan.snowexpo.activity.WebViewActivity;
import com.quarevan.snowexpo.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class JoinedPartsTest extends AppTest {
    private static ClickableSpan[] links(TextView view) {
        // The view's text must be a Spanned, or this cast fails; the tests rely on the spans
        // coming back with the privacy link first and the agreement link second.
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void consentShowsOnLaunchUntilAgreed() throws Exception {
        // With no isPrivate stored, launching starts the consent screen.
        Activity main = (Activity) launch().get();
        Intent consent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivateDialogActivity.class.getName(), consent.getComponent().getClassName());

        Activity dialog = Robolectric.buildActivity(PrivateDialogActivity.class, consent).setup().get();
        ClickableSpan[] links = links(dialog.findViewById(R.id.tv_value));
        links[0].onClick(dialog.findViewById(R.id.tv_value));
        Intent policy = shadowOf(dialog).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals("隐私政策", policy.getStringExtra("title"));
        links[1].onClick(dialog.findViewById(R.id.tv_value));
        assertEquals("用户协议", shadowOf(dialog).getNextStartedActivity().getStringExtra("title"));

        // Declining opens DisagreeActivity, whose confirm button leads back to the consent screen;
        // nothing is stored, so isPrivate still reads as the empty default.
        dialog.findViewById(R.id.bt1).performClick();
        Intent declined = shadowOf(dialog).getNextStartedActivity();
        assertEquals(DisagreeActivity.class.getName(), declined.getComponent().getClassName());
        Activity disagree = Robolectric.buildActivity(DisagreeActivity.class, declined).setup().get();
        disagree.findViewById(R.id.btn_confirm).performClick();
        assertEquals(PrivateDialogActivity.class.getName(),
                shadowOf(disagree).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SharedPreferencesUtils.get(main, "isPrivate", ""));

        // A fresh consent screen built from the same intent; agreeing finishes it and stores "0",
        // after which a second launch starts nothing.
        dialog = Robolectric.buildActivity(PrivateDialogActivity.class, consent).setup().get();
        dialog.findViewById(R.id.bt2).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals("0", SharedPreferencesUtils.get(main, "isPrivate", ""));
        Activity again = (Activity) launch().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void companyPageShowsImagesAddressAndACallableNumber() {
        // The spid extra picks which company the page asks the server for.
        ActivityController<DealerActivity> controller = Robolectric.buildActivity(DealerActivity.class,
                new Intent().putExtra("spid", "401")).setup();
        Activity dealer = controller.get();
        // The company name appearing is the sign that the server's answer has been bound.
        assertTrue(waitFor(() -> text(dealer, R.id.txt_dealername).equals("滑冰器材公司")));
        assertEquals("企业地址: 北京市朝阳区冰雪路2号", text(dealer, R.id.txt_dealeraddress));
        assertEquals(2, ((android.support.v4.view.ViewPager) dealer.findViewById(R.id.viewpager)).getAdapter().getCount());
        TextView phone = dealer.findViewById(R.id.txt_dealerphone);
        assertEquals("联系方式: 01060000001", phone.getText().toString());
        // LinkMovementMethod is what routes taps on the number to its clickable span.
        assertTrue(phone.getMovementMethod() instanceof LinkMovementMethod);

        // The link opens a confirm dialog whose title repeats the number; only its confirm button
        // starts ACTION_CALL with a tel: URI.
        links(phone)[0].onClick(phone);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定拨打客服热线?01060000001", ((TextView) confirm.findViewById(R.id.txt_title)).getText().toString());
        confirm.findViewById(R.id.btn_confirm).performClick();
        Intent call = shadowOf(dealer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:01060000001"), call.getData());

        assertCarouselStopsAtDestroy(controller, dealer.findViewById(R.id.viewpager));
    }

    @Test
    public void profileShowsThePhoneRowAndRebindsThePhoneWithASmsCode() throws Exception {
        String phone = newUser();
        Activity mine = openProfile();
        TextView masked = mine.findViewById(R.id.txt1_phonelock);
        // The row masks digits 4 to 7 of the 11-digit phone: for example, 13712345678 is shown as
        // 137****5678.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), masked.getText().toString());

        mine.findViewById(R.id.relayout_phonelock).performClick();
        // The tap starts ChangeInfoActivity for a result, with request code 1004 and the row's
        // label in the key extra.
        ShadowActivity.IntentForResult request = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(1004, request.requestCode);
        assertEquals("手机绑定:", request.intent.getStringExtra("key"));
        Activity change = Robolectric.buildActivity(ChangeInfoActivity.class, request.intent).setup().get();
        String newPhone = newPhone();
        type(change, R.id.edit_changeinfo, newPhone);
        // tap moves the clock 1 second past the double-click window, so the button accepts the
        // click; the toast asks for the code that was just sent.
        tap(change.findViewById(R.id.btn_getcode));
        assertTrue(waitFor(() -> ShadowToast.showedToast("请输入接收到的短信验证码")));
        String code = lastCode(newPhone);
        // Appending a digit makes a code that cannot match, so the server must refuse it.
        type(change, R.id.edit_chkcode, code + "9");
        tap(change.findViewById(R.id.txt_title_right));
        assertTrue(waitFor(() -> ShadowToast.showedToast("验证码错误")));

        type(change, R.id.edit_chkcode, code);
        tap(change.findViewById(R.id.txt_title_right));
        assertTrue(waitFor(() -> ShadowToast.showedToast("修改成功")));
        // The screen answers with the request code itself as its result code; the result is handed
        // back by hand so the masked row can update.
        assertEquals(1004, shadowOf(change).getResultCode());
        shadowOf(mine).receiveResult(request.intent, 1004, shadowOf(change).getResultIntent());
        assertEquals(newPhone.substring(0, 3) + "****" + newPhone.substring(7), masked.getText().toString());
        // A fresh login with the new phone and the unchanged password must return a profile whose
        // tel1 is that phone.
        assertEquals(newPhone, profile(newPhone, "skiing1").getString("tel1"));
    }
}
