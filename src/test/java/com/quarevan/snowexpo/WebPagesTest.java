package com.quarevan.snowexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarevan.snowexpo.activity.ShowImage;
import com.quarevan.snowexpo.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPagesTest extends AppTest {
    private static final String PHOTO = "http://www.newsportal.example/i/u/photo";

    private static Activity page(String url, String title) {
        return Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", url).putExtra("title", title).putExtra("id", "")).setup().get();
    }

    @Test
    public void webPageLoadsItsUrlAndRoutesLinksAndImages() throws Exception {
        Activity activity = page("http://expo-server.example/app_contactus.php", "联系我们");
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("联系我们", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("http://expo-server.example/app_contactus.php", shadowOf(web).getLastLoadedUrl());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:01066668888"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:01066668888"), dial.getData());

        Object images = shadowOf(web).getJavascriptInterface("imagelistener");
        Method read = images.getClass().getMethod("readImageUrl", String.class);
        Method open = images.getClass().getMethod("openImage", String.class);
        read.setAccessible(true);
        open.setAccessible(true);
        read.invoke(images, PHOTO + "1.png");
        read.invoke(images, "http://www.expo-portal.example/ad.png");
        read.invoke(images, PHOTO + "2.png");
        open.invoke(images, PHOTO + "2.png");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowImage.class.getName(), viewer.getComponent().getClassName());
        assertEquals(List.of(PHOTO + "1.png", PHOTO + "2.png"), viewer.getStringArrayListExtra("allpicfromlist"));
        assertEquals(1, viewer.getIntExtra("picint", -1));
    }

    @Test
    public void mapMarkerUrlIsRewrittenToTheMobileMap() {
        WebView web = page("http://uri.amap.com/marker?position=115.97,40.46", "导航").findViewById(R.id.webview);
        assertEquals("http://m.amap.com/share/index/lnglat=115.97,40.46", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void imageViewerPagesSavesTheCurrentImageAndClosesOnATap() {
        Intent intent = new Intent().putExtra("allpic", "").putExtra("title", "展会图片").putExtra("picint", 1)
                .putStringArrayListExtra("allpicfromlist", new ArrayList<>(List.of(PHOTO + "1.png", PHOTO + "2.png")));
        Activity viewer = Robolectric.buildActivity(ShowImage.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("展会图片", ((TextView) viewer.findViewById(R.id.txt_imgtitle)).getText().toString());
        assertTrue(texts(pager).containsAll(List.of("1/2", "2/2")));

        viewer.findViewById(R.id.img_download).performClick();
        assertTrue(waitFor(() -> ShadowToast.showedToast("保存完成")));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "savedimages").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 200, 200, 0));
        assertTrue(viewer.isFinishing());
    }
}
