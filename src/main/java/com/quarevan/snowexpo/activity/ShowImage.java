/*
 * A full-screen image viewer whose layout depends on the intent extras. With "iconurl" it shows
 * one zoomable picture that closes when tapped. Otherwise it builds one page per image, either
 * from a JSON array string in "allpic" or from a string list in "allpicfromlist", puts the pages
 * on a ChildViewPager through ImageAdapter and opens at page "picint". A download button fetches
 * the current page's image as a Bitmap and hands it to saveImageToGallery, which writes a JPEG and
 * registers it with the media store. Every create also shows a loading dialog that is cancelled
 * two seconds later.
 */
package com.quarevan.snowexpo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.adapter.ImageAdapter;
import com.quarevan.snowexpo.photoview.PhotoView;
import com.quarevan.snowexpo.utils.ProgressBarUtils;
import com.quarevan.snowexpo.utils.ScreenUtils;
import com.quarevan.snowexpo.view.ChildViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ShowImage extends Activity implements Serializable {
    private ChildViewPager mPager; // viewpager
    private List<RelativeLayout> viewlist; // viewpager里加载的view列表
    private ImageAdapter viewPagerAdapter; // viewpager布局适配器
    private String url;
    private TextView txt_no;
    /**
     * Parsed from the "allpic" extra; if parsing fails it stays null.
     */
    private JSONArray joa;
    private PhotoView img_icon;
    private ImageView img_download;
    private ImageView imgForList;
    private ArrayList<String> listimg;
    /**
     * Filled only inside the Glide callbacks of the download buttons, and cleared before each new
     * request.
     */
    private Bitmap saveBit;
    private boolean isClose;//来区分是否滑动
    private PointF startPoint = new PointF();//保存点击屏幕时的x,y坐标

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A non-null "iconurl" selects single-image mode; the pager branch is never set up in that
        // case.
        if (getIntent().getStringExtra("iconurl") != null) {
            setContentView(R.layout.activity_showicon);

            img_icon = (PhotoView) findViewById(R.id.bigicon);
            img_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // SOURCE caches the original downloaded data, and the icon placeholder shows until the
            // load finishes.
            Glide.with(ShowImage.this).load(getIntent().getStringExtra("iconurl")).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.icon).into(img_icon);
        } else {
            setContentView(R.layout.activity_showimage);
            //viewpager加载放大图片滑屏
            mPager = (ChildViewPager) findViewById(R.id.pager);
            img_download = (ImageView) findViewById(R.id.img_download);
            // The extra is read as a Serializable and then cast to String, so the sender must put
            // a String under "allpic".
            if (!getIntent().getSerializableExtra("allpic").equals("")) {
                String jsonString = (String) getIntent().getSerializableExtra("allpic");
                try {
                    joa = new JSONArray(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // getInt returns 0 when "picint" is absent, so the pager then opens on the first
                // page.
                int index = getIntent().getExtras().getInt("picint");
                // The pager and every page share this one params object, so each page is a square
                // as wide as the screen.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
                params.width = ScreenUtils.getWidth(ShowImage.this);
                params.height = ScreenUtils.getWidth(ShowImage.this);
                mPager.setFocusable(true);
                mPager.setFocusableInTouchMode(true);
                mPager.requestFocus();
                viewlist = new ArrayList<RelativeLayout>();
                // Builds one page per JSON object; Glide fills each page asynchronously after the
                // loop has finished.
                for (int i = 0; i < joa.length(); i++) {
                    View view = LayoutInflater.from(ShowImage.this).inflate(R.layout.item_showimage_viewpager, null);
                    view.setLayoutParams(params);
                    TextView txt_no = (TextView) view.findViewById(R.id.txt_imgno);
                    // The page counter is one-based, for example i = 0 with 5 objects gives "1/5".
                    txt_no.setText((i + 1) + "/" + joa.length());
                    PhotoView img_icon = (PhotoView) view.findViewById(R.id.bigicon);

                    try {
                        // The object's "thumb" value is appended to a fixed base address. If that
                        // key is missing, the page keeps no image request but is still added
                        // below.
                        Glide.with(ShowImage.this).load("http://media.example//" + joa.getJSONObject(i).getString("thumb"))
                                .placeholder(R.drawable.default_pic).into(img_icon);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The cast requires the root of item_showimage_viewpager to be a
                    // RelativeLayout.
                    viewlist.add((RelativeLayout) view);
                    TextView txt_title = (TextView) findViewById(R.id.txt_imgtitle);
                    try {
                        txt_title.setText(joa.getJSONObject(i).getString("title"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                viewPagerAdapter = new ImageAdapter(viewlist);
                mPager.setAdapter(viewPagerAdapter);
                // The page index is applied only after the adapter is set, because the pager needs
                // its pages first.
                mPager.setCurrentItem(index);

                img_download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // save photo
                        saveBit = null;
                        try {
                            // The current page is read at click time, so the saved image follows
                            // whatever page the user has swiped to.
                            Glide.with(ShowImage.this).load("http://media.example//" + joa.getJSONObject(mPager.getCurrentItem()).getString("thumb"))
                                    .asBitmap().into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    saveBit = resource;
                                    // Saving and the toast happen only once Glide delivers the
                                    // bitmap, not when the button is pressed.
                                    if (saveBit != null) {
                                        if (saveImageToGallery(ShowImage.this, saveBit)) {
                                            Toast.makeText(ShowImage.this, "保存完成", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(ShowImage.this, "保存失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // List mode takes plain image URLs. The title comes once from the "title" extra rather
            // than from each item.
            if (!(getIntent().getStringArrayListExtra("allpicfromlist").size() == 0)) {
                listimg = getIntent().getStringArrayListExtra("allpicfromlist");
                int index = getIntent().getExtras().getInt("picint");
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
                params.width = ScreenUtils.getWidth(ShowImage.this);
                params.height = ScreenUtils.getWidth(ShowImage.this);
                mPager.setFocusable(true);
                mPager.setFocusableInTouchMode(true);
                mPager.requestFocus();
                viewlist = new ArrayList<RelativeLayout>();
                for (int i = 0; i < listimg.size(); i++) {
                    View view = LayoutInflater.from(ShowImage.this).inflate(R.layout.item_showimage_viewpager, null);
                    view.setLayoutParams(params);
                    // These fields are overwritten on each pass, so after the loop they point at
                    // the last page's views.
                    txt_no = (TextView) view.findViewById(R.id.txt_imgno);
                    txt_no.setText((i + 1) + "/" + listimg.size());
                    imgForList = (ImageView) view.findViewById(R.id.bigicon);

                    // The url field likewise ends up holding the last list entry.
                    url = listimg.get(i);
                    // dontAnimate shows the loaded image at once instead of cross-fading from the
                    // placeholder.
                    Glide.with(ShowImage.this).load(url).placeholder(R.drawable.default_pic).dontAnimate().into(imgForList);
                    viewlist.add((RelativeLayout) view);
                }
                TextView txt_title = (TextView) findViewById(R.id.txt_imgtitle);
                txt_title.setText(getIntent().getStringExtra("title"));
                viewPagerAdapter = new ImageAdapter(viewlist);
                mPager.setAdapter(viewPagerAdapter);
                mPager.setCurrentItem(index);
                img_download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // save photo
                        saveBit = null;
                        // Requests the same URL again as a Bitmap, using the pager's current index
                        // into listimg.
                        Glide.with(ShowImage.this).load(listimg.get(mPager.getCurrentItem()))
                                .asBitmap().into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                saveBit = resource;
                                if (saveBit != null) {
                                    if (saveImageToGallery(ShowImage.this, saveBit)) {
                                        Toast.makeText(ShowImage.this, "保存完成", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(ShowImage.this, "保存失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                });
            }
            // Returning false leaves the event to the pager, so swipes still page. A DOWN arms
            // isClose and records the start point; the threshold dip2px(..., 0) is 0 px, so any
            // MOVE off that point clears isClose. On UP the activity finishes if isClose is still
            // set and neither x nor y has changed.
            mPager.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    //当手指摁下
                    case MotionEvent.ACTION_DOWN:
                        // The numbers printed here only tag which touch phase ran.
                        System.out.println(11);
                        isClose = true;
                        //设置手指摁下的点为(x1,y1)点
                        startPoint.set(event.getX(), event.getY());
                        break;
                    //当手指移动时
                    case MotionEvent.ACTION_MOVE:
                        System.out.println(22);
                        if (Math.abs(event.getX() - startPoint.x) > DensityUtil.dip2px(getBaseContext(), 0)
                                || Math.abs(event.getY() - startPoint.y) > DensityUtil.dip2px(getBaseContext(), 0)) {
                            isClose = false;
                        }
                        break;
                    //当手指抬起时
                    case MotionEvent.ACTION_UP:
                        System.out.println(33);
                        if ((isClose && Math.abs(event.getX() - startPoint.x) <= DensityUtil.dip2px(getBaseContext(), 0)) &&
                                Math.abs(event.getY() - startPoint.y) <= DensityUtil.dip2px(getBaseContext(), 0)) {
                            finish();
                        }
                        break;
                    }
                    return false;
                }
            });
        }

        // The dialog is created with its text and a true flag, and is removed by the delayed task
        // below.
        ProgressBarUtils.create(ShowImage.this, "加载中……",true);

        Handler handler = new Handler();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ProgressBarUtils.cancel();
            }
        };
        // The task runs on the thread that created the Handler, 2000 ms after onCreate posts it.
        handler.postDelayed(task, 2000);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity only receives touches that no child view consumed; returning true consumes
        // the event after closing.
        finish();
        return true;
    }

    /**
     * 保存图片到图库或者手机目录下
     */
    public static boolean saveImageToGallery(Context context, Bitmap bmp) {
        // 新建文件夹和文件
        String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "savedimages";
        // mkdir creates only the last directory, so the storage root must already exist.
        File appDir = new File(storePath);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The file name is the current time in milliseconds, for example 12345 gives "12345.jpg".
        String fileName=System.currentTimeMillis()+".jpg";
        File file = new File(appDir, fileName);

        boolean success=false;
        // 打开文件输出流，将位图数据放入文件
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            // Quality is 60 on the 0–100 JPEG scale. The result of compress becomes the return
            // value, even though the later steps still run.
            success = bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            fos.close();

            // 把文件插入到系统图库(when you query pictures, you can find this new picture. )
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);

            // 通知图库更新
            Uri uri = Uri.fromFile(file);
            // The scanner broadcast asks the system to index the file itself at its path.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException from opening, writing, closing or inserting skips the remaining
            // steps and reports failure.
            return false;
        }

        // Reached only without an exception, so the result depends solely on whether compress
        // succeeded.
        if (success) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * dp和px转化用到的
     */
    public static class DensityUtil {

        /**
         * dp2px
         */
        public static int dip2px(Context context, float dpValue) {
            // The scale is pixels per dp, for example 2.75 on a dense screen.
            final float scale = context.getResources().getDisplayMetrics().density;
            // The cast truncates, for example 4 dp at 2.75 gives 11.0 and so 11 px, and 0 dp
            // always gives 0.
            return (int) (dpValue * scale + 0.0f);
        }

        /**
         * px2dp
         */
        public static int px2dip(Context context, float pxValue) {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Divides by the same density and truncates, for example 100 px at 2.75 gives 36.36
            // and so 36 dp.
            return (int) (pxValue / scale + 0.0f);
        }

        /**
         * px2sp
         */
        public static int px2sp(Context context, float pxValue) {
            // Uses the display density, the same factor as the dp conversions.
            final float fontScale = context.getResources().getDisplayMetrics().density;
            return (int) (pxValue / fontScale + 0.0f);
        }

        /**
         * sp2px
         */
        public static int sp2px(Context context, float spValue) {
            final float fontScale = context.getResources().getDisplayMetrics().density;
            // Multiplies by the density and truncates, for example 14 at 2.0 gives 28 px.
            return (int) (spValue * fontScale + 0.0f);
        }
    }

    /**
     * Evaluated once when the class loads. It uses the external storage root when that storage is
     * mounted, otherwise "/mnt/sdcard".
     */
    private static final String SAVE_PIC_PATH = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().getAbsolutePath()
            : "/mnt/sdcard";// 保存到SD卡
    /**
     * Appends a fixed subfolder path to the base chosen above.
     */
    private static final String SAVE_REAL_PATH = SAVE_PIC_PATH + "/good/savePic";

}
