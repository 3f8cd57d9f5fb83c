/*
 * Shows a settings and profile page whose header and rows depend on whether a login record is
 * stored in shared preferences. initView reads that record and picks one of two headers. When
 * logged out it shows a login prompt. When logged in it shows the user's name, an avatar fetched
 * on a worker thread and handed to the main thread through the handler, and the exit row. initView
 * runs from onCreateView and again from every onResume, so the page re-reads preferences each time
 * it returns to the foreground. onClick sends row taps to login, profile, web pages, a dial prompt
 * or logout; logout clears the stored keys and resets the header in place.
 */
package com.quarevan.snowexpo.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.activity.LoginActivity;
import com.quarevan.snowexpo.activity.MineActivity;
import com.quarevan.snowexpo.activity.WebViewActivity;
import com.quarevan.snowexpo.utils.NetWorkUtils;
import com.quarevan.snowexpo.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the click listener for all seven rows, and onClick tells them apart by view id.
 */
public class Fragment_set extends Fragment implements View.OnClickListener {
    private static final String TAG = Fragment_set.class.getSimpleName();
    private View view;
    private RelativeLayout relayout_aboutus, relayout_traffic, relayout_customerservice;
    private RelativeLayout relayout_private, relayout_user, relayout_exit;
    private Intent intent, intent1;
    private LinearLayout linear_data;
    private ImageView img_icon;
    private String url;
    private String code, token;
    private String mode;
    private TextView txt_username, txt_cache;
    private String userphone = null;            //电话号码
    private String usericon = null;              //图片
    private String username = null;         //用户名
    private String nickname = null;         //昵称
    /**
     * Holds the raw JSON login record. It is an empty string when nothing is stored, and logout
     * sets it to null; onClick treats both as logged out through TextUtils.isEmpty.
     */
    private String loginState;
    private boolean isBindService = false;
    private static String path = "/sdcard/myHead/";// sd路径
    /**
     * Built with no Looper argument, so it is bound to the thread that constructs the fragment.
     * The download threads post finished bitmaps here so that img_icon is only touched on that
     * thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 2 is the only message the download threads send; msg.obj carries the
                // decoded Bitmap.
                case 2:
                    Bitmap bm = (Bitmap) msg.obj;
                    img_icon.setImageBitmap(bm);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in a field because onResume passes it back into initView.
        this.view = inflater.inflate(R.layout.fragment_set, null);
        initView(this.view);
        return this.view;
    }


    private void initView(final View view) {

        this.linear_data = (LinearLayout) view.findViewById(R.id.linear_data);
        this.txt_username = (TextView) view.findViewById(R.id.txt_username);
        this.img_icon = (ImageView) view.findViewById(R.id.img_icon);
        this.relayout_aboutus = (RelativeLayout) view.findViewById(R.id.relayout_aboutus);
        this.relayout_traffic = (RelativeLayout) view.findViewById(R.id.relayout_traffic);
        this.relayout_customerservice = (RelativeLayout) view.findViewById(R.id.relayout_customerservice);
        this.relayout_private = (RelativeLayout) view.findViewById(R.id.relayout_private);
        this.relayout_user = (RelativeLayout) view.findViewById(R.id.relayout_user);
        this.relayout_exit = (RelativeLayout) view.findViewById(R.id.relayout_exit);
        // The exit row is hidden on every pass and only shown again in the logged-in branch, so a
        // logout seen on resume leaves it hidden.
        this.relayout_exit.setVisibility(View.GONE);
        try {
            loginState = (String) SharedPreferencesUtils.get(getActivity(), "loginState", "");
            // An empty record makes the JSONObject constructor throw, and the exception is
            // swallowed. The assignments run in order, so a missing "username" key also skips the
            // nickname and image reads. Skipped fields keep the values from an earlier pass.
            JSONObject jsonObject = new JSONObject(loginState);
            username = jsonObject.getString("username");
            nickname = (String) SharedPreferencesUtils.get(getActivity(), "nickname", "");
            usericon = jsonObject.getString("image");
        } catch (JSONException e) {
            // 未登录时登录信息为空，解析失败直接忽略
        }
        // Only the stored string decides the branch, not whether parsing succeeded.
        if (TextUtils.isEmpty(loginState)) {
            img_icon.setImageResource(R.drawable.icon);
            txt_username.setText("立即登录");
        } else {
            // The "iconData" value is used as a complete URL and takes priority over the image
            // path from the login record.
            final String imageString = (String) SharedPreferencesUtils.get(getActivity(), "iconData", "");
            Log.e("1233im", imageString);
            if (!imageString.equals("")) {
                // The download runs off the main thread because network I/O and decoding cannot
                // block the UI; the result returns through the handler.
                new Thread() {
                    @Override
                    public void run() {
                        URL imageurl;
                        try {
                            imageurl = new URL(imageString);
                            HttpURLConnection conn = (HttpURLConnection) imageurl.openConnection();
                            conn.setConnectTimeout(0);
                            conn.setDoInput(true);
                            conn.connect();
                            InputStream is = conn.getInputStream();
                            // decodeStream returns null when the bytes are not a decodable image,
                            // and that null reaches setImageBitmap, which then clears the icon.
                            Bitmap bm = BitmapFactory.decodeStream(is);
                            is.close();
                            Message msg = new Message();
                            msg.obj = bm;
                            msg.what = 2;
                            handler.sendMessage(msg);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

            } else if (!TextUtils.isEmpty(usericon)) {
                new Thread() {
                    @Override
                    public void run() {
                        // Here the image value from the record is a path, which is appended to the
                        // server host to form the full URL.
                        String iconUrl = "http://expo-server.example" + usericon;
                        URL imageurl;
                        try {
                            imageurl = new URL(iconUrl);
                            HttpURLConnection conn = (HttpURLConnection) imageurl
                                    .openConnection();
                            conn.setConnectTimeout(0);
                            conn.setDoInput(true);
                            conn.connect();
                            InputStream is = conn.getInputStream();
                            Bitmap bm = BitmapFactory.decodeStream(is);
                            is.close();
                            Message msg = new Message();
                            msg.obj = bm;
                            msg.what = 2;
                            handler.sendMessage(msg);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                img_icon.setImageResource(R.drawable.icon);
            }
            // A non-empty stored nickname wins over the username from the login record.
            if (!TextUtils.isEmpty(nickname)) {
                txt_username.setText(nickname);
            } else {
                txt_username.setText(username);
            }
            this.relayout_exit.setVisibility(View.VISIBLE);
        }
        // Listeners are set again on every initView pass. setOnClickListener replaces the previous
        // listener, so repeated resumes do not stack them.
        this.linear_data.setOnClickListener(this);
        this.relayout_aboutus.setOnClickListener(this);
        this.relayout_traffic.setOnClickListener(this);
        this.relayout_customerservice.setOnClickListener(this);
        this.relayout_private.setOnClickListener(this);
        this.relayout_user.setOnClickListener(this);
        this.relayout_exit.setOnClickListener(this);
    }

    /**
     * 将bitmap转换成圆形
     *
     * @param bitmap 传入Bitmap对象
     * @return 处理后的Bitmap
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        // The output keeps the input's full size, but only a square of side min(width, height) at
        // the top-left is painted. For example, a 200×300 input gives roundPx 200, a circle
        // centred at (100,100) with radius 100, and the source is scaled into that 200×200 square.
        // The rest of the output stays transparent.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int roundPx = width < height ? width : height;

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);// 设置画笔无锯齿

        final RectF dst = new RectF(0, 0, roundPx, roundPx);

        float cx = roundPx / 2;
        canvas.drawCircle(cx, cx, cx, paint);// 画圆

        // SRC_IN keeps source pixels only where the circle already has alpha, so the bitmap drawn
        // next is clipped to the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));// 设置两张图片相交时的模式
        canvas.drawBitmap(bitmap, null, dst, paint); //以Mode.SRC_IN模式合并bitmap和已经draw了的Circle

        return output;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_data:
                // This is the field value, not a fresh read, so a logout in this session already
                // routes here to login.
                if (TextUtils.isEmpty(loginState)) {
                    this.intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(this.intent);
                } else {
                    // The network check applies only to the profile screen; logged-out users reach
                    // login without it.
                    if (NetWorkUtils.isNetworkAvailable(getActivity())) {
                        this.intent = new Intent(getActivity(), MineActivity.class);
                        startActivity(this.intent);
                    } else {
                        Toast.makeText(getActivity(), "当前网络不可用,请检查网络设置", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            case R.id.relayout_aboutus:
                // WebViewActivity receives the page to load and its titles as string extras; the
                // id and image extras are passed empty.
                this.intent = new Intent(getActivity(), WebViewActivity.class);
                this.intent.putExtra("id", "");
                this.intent.putExtra("img_url", "");
                this.intent.putExtra("url", "http://expo-server.example/app_contactus.php");
                this.intent.putExtra("title", "联系我们");
                this.intent.putExtra("sharetitle", "联系我们");
                startActivity(this.intent);
                break;
            case R.id.relayout_traffic:
                this.intent = new Intent(getActivity(), WebViewActivity.class);
                this.intent.putExtra("id", "");
                this.intent.putExtra("img_url", "");
                this.intent.putExtra("url", "http://expo-server.example/app_traffic.php");
                this.intent.putExtra("title", "交通服务");
                this.intent.putExtra("sharetitle", "交通服务");
                startActivity(this.intent);
                break;
            case R.id.relayout_customerservice:
                // The customer service and exit rows both reuse the isquit layout, changing only
                // the title text and the confirm action.
                LinearLayout layout = (LinearLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.isquit, null);
                final Dialog dialogForCustom = new AlertDialog.Builder(this.getActivity()).create();
                // setContentView is called after show() so it replaces the content the AlertDialog
                // installs when first shown.
                dialogForCustom.show();
                dialogForCustom.setContentView(layout);
                TextView txt_title = (TextView) layout.findViewById(R.id.txt_title);
                txt_title.setText("确定拨打客服热线?");
                Button btn_confirm = (Button) layout.findViewById(R.id.btn_confirm);
                Button btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
                btn_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogForCustom.dismiss();
                    }
                });

                btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogForCustom.dismiss();
                        try {
                            // ACTION_DIAL only opens the dialer with the number filled in; the
                            // user still has to place the call.
                            Intent dialintent = new Intent(
                                    Intent.ACTION_DIAL, Uri.parse("tel:"
                                    + "01000000000"));
                            // The intent is started from a plain Context rather than through the
                            // fragment, so the new-task flag is added.
                            dialintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(dialintent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.relayout_private:
                this.intent = new Intent(getActivity(), WebViewActivity.class);
                this.intent.putExtra("url", "http://expo-server.example/appfalv.php");
                this.intent.putExtra("img_url", "隐私政策");
                this.intent.putExtra("title", "隐私政策");
                this.intent.putExtra("id", "");
                startActivity(this.intent);
                break;
            case R.id.relayout_user:
                this.intent = new Intent(getActivity(), WebViewActivity.class);
                this.intent.putExtra("url", "http://expo-server.example/apptreaty.php");
                this.intent.putExtra("img_url", "用户协议");
                this.intent.putExtra("title", "用户协议");
                this.intent.putExtra("id", "");
                startActivity(this.intent);
                break;
            case R.id.relayout_exit:

                LinearLayout layout1 = (LinearLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.isquit, null);
                final Dialog dialog = new AlertDialog.Builder(this.getActivity()).create();
                dialog.show();
                dialog.setContentView(layout1);
                TextView txt_title1 = (TextView) layout1.findViewById(R.id.txt_title);
                txt_title1.setText("确定退出?");
                Button btn_confirm1 = (Button) layout1.findViewById(R.id.btn_confirm);
                Button btn_cancel1 = (Button) layout1.findViewById(R.id.btn_cancel);
                btn_cancel1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btn_confirm1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        try {
                            // Each stored login and profile key is removed. Clearing "loginState"
                            // and "iconData" makes the next initView pass take the logged-out
                            // branch and skip the download.
                            SharedPreferencesUtils.remove(getActivity(), "loginState");
                            SharedPreferencesUtils.remove(getActivity(), "iconString");
                            SharedPreferencesUtils.remove(getActivity(), "password");
                            SharedPreferencesUtils.remove(getActivity(), "icon");
                            SharedPreferencesUtils.remove(getActivity(), "nickname");
                            SharedPreferencesUtils.remove(getActivity(), "username");
                            SharedPreferencesUtils.remove(getActivity(), "iconData");
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                        // Setting the field to null updates onClick's logged-in check right away,
                        // without waiting for the next resume.
                        loginState = null;
                        txt_username.setText("立即登录");
                        img_icon.setImageResource(R.drawable.icon);
                        relayout_exit.setVisibility(View.GONE);
                    }
                });
                break;
            default:
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-running initView on resume updates the header after returning from the login or
        // profile screens, using the view saved in onCreateView.
        initView(view);
    }
}
