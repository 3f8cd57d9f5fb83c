package com.quarevan.snowexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import com.quarevan.snowexpo.activity.LoginActivity;
import com.quarevan.snowexpo.activity.MineActivity;
import com.quarevan.snowexpo.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MeTabTest extends AppTest {
    @Test
    public void meTabLogsInShowsTheUserOpensRowsAndLogsOut() throws Exception {
        // Stored before launch, so the launcher already finds an isPrivate value when it starts.
        SharedPreferencesUtils.put(context(), "isPrivate", "0");
        ActivityController<?> controller = launch();
        Activity main = (Activity) controller.get();
        FragmentTabHost tabs = main.findViewById(R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        // FragmentTabHost attaches the tab's fragment through the main looper, so the tab's views
        // exist only after idling.
        waitFor(() -> main.findViewById(R.id.txt_username) != null);
        TextView name = main.findViewById(R.id.txt_username);
        assertEquals("立即登录", name.getText().toString());
        main.findViewById(R.id.linear_data).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only
        // activities started after it.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        logIn("liming", "snow123");
        // The login happens in another activity, so pausing and resuming the main screen gives the
        // tab its chance to show the new login state before the name is checked.
        controller.pause().resume();
        assertEquals("小明", name.getText().toString());
        main.findViewById(R.id.linear_data).performClick();
        assertEquals(MineActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.relayout_traffic).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("http://expo-server.example/app_traffic.php", page.getStringExtra("url"));
        assertEquals("交通服务", page.getStringExtra("title"));

        main.findViewById(R.id.relayout_customerservice).performClick();
        // The hotline row asks first; the dial intent is started only once the dialog is
        // confirmed.
        Dialog call = ShadowDialog.getLatestDialog();
        assertEquals("确定拨打客服热线?", ((TextView) call.findViewById(R.id.txt_title)).getText().toString());
        call.findViewById(R.id.btn_confirm).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:01000000000"), dial.getData());

        main.findViewById(R.id.relayout_exit).performClick();
        // Confirming the exit dialog clears the stored loginState and puts the login prompt back
        // at once, without a resume.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("立即登录", name.getText().toString());
        assertEquals("", SharedPreferencesUtils.get(main, "loginState", ""));
    }
}
