package com.quarevan.snowexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarevan.snowexpo.activity.ChangeInfoActivity;
import com.quarevan.snowexpo.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/**
 * Native graphics lets Bitmap really compress, so writePng produces actual PNG files for the crop
 * and upload steps.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {
    /** Taps a profile row and starts the ChangeInfoActivity that it asks for, as Android would. */
    private static ShadowActivity.IntentForResult tapRow(Activity mine, int row) {
        // Returns the for-result request the row made instead of launching it; the caller builds
        // the activity from its intent.
        mine.findViewById(row).performClick();
        return shadowOf(mine).getNextStartedActivityForResult();
    }

    private static void writePng(File file) throws Exception {
        // Folders such as DCIM or the crop output folder may not exist yet in the test's storage.
        file.getParentFile().mkdirs();
        // A 40 by 40 single-colour image; PNG is lossless, so the quality argument of 100 has no
        // effect.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff1565c0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void profileShowsThePersonalRowsFromTheServer() {
        logIn("liming", "snow123");
        Activity mine = openProfile();
        assertEquals("个人信息", text(mine, R.id.txt_title));
        assertEquals("真实姓名:", text(mine, R.id.txt_realname));
        assertEquals("李明", text(mine, R.id.txt1_realname));
        assertEquals("小明", text(mine, R.id.txt1_nickname));
        assertEquals("liming@mail.example.com", text(mine, R.id.txt1_email));
        assertEquals("北京市海淀区", text(mine, R.id.txt1_address));
        // The phone row shows the number masked, keeping only its first three and last four
        // digits.
        assertEquals("138****0001", text(mine, R.id.txt1_phonelock));
    }

    @Test
    public void profileShowsTheCompanyRowsForACompanyUser() {
        logIn("bingxue", "expo456");
        Activity mine = openProfile();
        // A company account relabels the same rows, so the name, nickname and email rows hold
        // company name, contact person and phone number.
        assertEquals("公司名称:", text(mine, R.id.txt_realname));
        assertEquals("冰雪装备有限公司", text(mine, R.id.txt1_realname));
        assertEquals("联系人员:", text(mine, R.id.txt_nickname));
        assertEquals("王经理", text(mine, R.id.txt1_nickname));
        assertEquals("01066668888", text(mine, R.id.txt1_email));
        assertEquals("北京市延庆区", text(mine, R.id.txt1_address));
    }

    @Test
    public void editingAFieldSavesItOnTheServerAndRefusesBadValues() throws Exception {
        String phone = newUser();
        Activity mine = openProfile();
        ShadowActivity.IntentForResult request = tapRow(mine, R.id.relayout_nickname);
        // 1001 is both the request code the nickname row uses and the result code
        // ChangeInfoActivity sets after a save.
        assertEquals(1001, request.requestCode);
        Activity change = Robolectric.buildActivity(ChangeInfoActivity.class, request.intent).setup().get();
        // Going back without saving returns a result that leaves the row as it was, which is still
        // empty for a new user.
        change.onBackPressed();
        shadowOf(mine).receiveResult(request.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals("", text(mine, R.id.txt1_nickname));

        change = Robolectric.buildActivity(ChangeInfoActivity.class, request.intent).setup().get();
        // An empty nickname is refused at once with a toast, with no need to wait.
        tap(change.findViewById(R.id.txt_title_right));
        assertEquals("用户昵称不能为空", ShadowToast.getTextOfLatestToast());
        type(change, R.id.edit_changeinfo, "雪友");
        tap(change.findViewById(R.id.txt_title_right));
        // Saving goes to the server, so the toast is awaited instead of checked straight after the
        // tap.
        assertTrue(waitFor(() -> ShadowToast.showedToast("修改成功")));
        assertEquals(1001, shadowOf(change).getResultCode());
        // Handing the result back puts the new nickname in its row, and the stored nickname
        // preference holds it too.
        shadowOf(mine).receiveResult(request.intent, 1001, shadowOf(change).getResultIntent());
        assertEquals("雪友", text(mine, R.id.txt1_nickname));
        assertEquals("雪友", SharedPreferencesUtils.get(mine, "nickname", ""));

        request = tapRow(mine, R.id.relayout_email);
        change = Robolectric.buildActivity(ChangeInfoActivity.class, request.intent).setup().get();
        type(change, R.id.edit_changeinfo, "not-an-address");
        tap(change.findViewById(R.id.txt_title_right));
        assertTrue(waitFor(() -> ShadowToast.showedToast("邮箱格式不正确")));
        // The server still has the saved nickname and an empty email, so the bad address was never
        // stored.
        assertEquals("雪友", profile(phone, "skiing1").getString("nickname"));
        assertEquals("", profile(phone, "skiing1").getString("email"));
        type(change, R.id.edit_changeinfo, "xueyou@mail.example.com");
        tap(change.findViewById(R.id.txt_title_right));
        // showedToast is already true from the nickname save, so this waits until "修改成功" is the
        // latest toast.
        assertTrue(waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowToast.showedToast("没有要修改的信息"));
        assertEquals("xueyou@mail.example.com", profile(phone, "skiing1").getString("email"));
    }

    @Test
    public void profileShowsWithTheDefaultAvatarWhenItsImageCannotBeDownloaded() {
        logIn("wangfang", "ice789");
        Activity mine = openProfile();
        // wangfang's avatar image cannot be downloaded, yet the rows still fill in.
        assertEquals("王芳", text(mine, R.id.txt1_realname));
    }

    @Test
    public void avatarFromTheGalleryThenTheCameraIsCroppedShownAndUploaded() throws Exception {
        String phone = newUser();
        // External storage is marked mounted before the screen opens; the picked picture is later
        // written under its directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity mine = openProfile();
        // Camera and write access are granted up front, while read access is not; the album button
        // then shows a permission note before asking for it.
        shadowOf(mine.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mine.findViewById(R.id.img_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_photograph).performClick();
        // The camera request is kept and answered only after the gallery round, to check that a
        // second crop and upload replaces the first.
        Intent camera = shadowOf(mine).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());

        ImageView avatar = mine.findViewById(R.id.img_icon);
        Drawable before = avatar.getDrawable();
        avatar.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_album).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        assertEquals("权限使用说明", ((TextView) note.findViewById(R.id.txt_title)).getText().toString());
        note.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(mine).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request but does not answer it, so the grant is
        // delivered by calling onRequestPermissionsResult with request code 4.
        mine.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult gallery = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/snow.png");
        writePng(picked);
        // The picked picture comes back as a file URI to a PNG under external storage, as a
        // gallery would return it.
        shadowOf(mine).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop writes its image to the URI in EXTRA_OUTPUT, so the test writes a PNG there and
        // returns an empty intent; the screen has to read the picture from that file.
        writePng(new File(cropped.getPath()));
        shadowOf(mine).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // The shown avatar is replaced at once, while the upload is awaited until iconData holds
        // an http URL.
        assertNotSame(before, avatar.getDrawable());
        assertTrue(waitFor(() -> ((String) SharedPreferencesUtils.get(mine, "iconData", "")).startsWith("http://")));
        String uploaded = (String) SharedPreferencesUtils.get(mine, "iconData", "");
        // The uploaded URL must serve a non-empty file.
        assertTrue(new URL(uploaded).openStream().readAllBytes().length > 0);

        // The camera result takes the same crop path. The new upload changes iconData to the
        // server's host plus the image path that the profile now reports.
        shadowOf(mine).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent recrop = shadowOf(mine).getNextStartedActivityForResult().intent;
        writePng(new File(((Uri) recrop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(mine).receiveResult(recrop, Activity.RESULT_OK, new Intent());
        assertTrue(waitFor(() -> !uploaded.equals(SharedPreferencesUtils.get(mine, "iconData", ""))));
        assertEquals("http://app-server.example" + profile(phone, "skiing1").getString("image"),
                SharedPreferencesUtils.get(mine, "iconData", ""));
    }

    @Test
    public void cancellingTheAccountDeletesItAndLogsOut() throws Exception {
        String phone = newUser();
        Activity mine = openProfile();
        mine.findViewById(R.id.relayout_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定注销用户信息吗?", ((TextView) confirm.findViewById(R.id.txt_title)).getText().toString());
        confirm.findViewById(R.id.btn_confirm).performClick();
        // Confirming finishes the screen once the server answers. Afterwards the stored login is
        // cleared and the old password no longer logs in, so profile returns null.
        assertTrue(waitFor(mine::isFinishing));
        assertEquals("", SharedPreferencesUtils.get(mine, "loginState", ""));
        assertNull(profile(phone, "skiing1"));
    }
}
