/*
 * Tests of the two home tabs of the launcher activity: the expo tab, which is selected on launch,
 * and the session tab at index 0. Each test stores isPrivate "0" before launching, so the consent
 * screen is not started and the started-activity queue holds only what the taps produce. A test
 * waits with waitFor until the server's answer fills the screen, then checks the banner, menu,
 * activity entries and news list. It taps them and reads each started intent with next(). The
 * reload helper drives a pull-to-refresh and treats the banner getting a new adapter as the sign
 * that fresh data arrived.
 */
package com.quarevan.snowexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quarevan.snowexpo.activity.ActivityListActivity;
import com.quarevan.snowexpo.activity.DealerListActivity;
import com.quarevan.snowexpo.activity.WebViewActivity;
import com.quarevan.snowexpo.utils.SharedPreferencesUtils;
import com.quarevan.snowexpo.view.ChildViewPager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import in.srain.cube.views.ptr.PtrFrameLayout;


public class HomeTabsTest extends AppTest {
    /**
     * Each call removes the intent it returns, so the taps and these reads must stay in step; it
     * gives null when the last tap started nothing.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void tapBanner(ChildViewPager banner) {
        // A down and an up at the same point 50 ms apart reach the pager as a tap rather than a
        // swipe.
        long t = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /**
     * Pulls the tab down to reload, as the refresh header does, and waits for the new banner. The
     * header moves at once: the paused clock would never finish its animation.
     */
    private static void reload(Activity main, ChildViewPager banner, Runnable meanwhile) {
        // The current adapter is kept so the wait can tell by identity when the reload has bound a
        // new one.
        Object shown = banner.getAdapter();
        PtrFrameLayout frame = main.findViewById(R.id.rotate_header_list_view_frame);
        frame.setDurationToClose(0);
        frame.setDurationToCloseHeader(0);
        // The runnable runs after the refresh has started and before its answer can arrive, so a
        // touch can be checked to land mid-reload.
        frame.autoRefresh(true);
        meanwhile.run();
        // waitFor gives up after 15 seconds and returns false, which fails the test here.
        assertTrue(waitFor(() -> banner.getAdapter() != shown));
    }

    @Test
    public void expoTabShowsBannerMenuAndNewsAndRoutesTaps() throws Exception {
        // "0" is the value the consent screen stores on agreement, so launch starts no consent
        // activity.
        SharedPreferencesUtils.put(context(), "isPrivate", "0");
        Activity main = (Activity) launch().get();
        ListView news = main.findViewById(R.id.list_newcar);
        // rows leaves out header and footer views, so any row means the news answer has been
        // bound.
        assertTrue(waitFor(() -> rows(news) > 0));

        ChildViewPager banner = main.findViewById(R.id.viewpager);
        assertEquals(3, banner.getAdapter().getCount());
        // There is one dot per banner page: 3 pages and 3 dots.
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.dotGroup)).getChildCount());
        // After 3 seconds of main-looper time the carousel is expected to have moved from page 0
        // to page 1 by itself.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, banner.getCurrentItem());
        assertEquals(10, rows(news));

        ViewGroup menu = main.findViewById(R.id.layout_function);
        // Nine menu entries: the first opens a web page with its own label as the title, and the
        // second opens the company list.
        assertEquals(9, menu.getChildCount());
        assertEquals("[本届概况]", texts(menu.getChildAt(0)).toString());
        menu.getChildAt(0).performClick();
        Intent page = next(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://www.expo-portal.example/pages/menu1.html", page.getStringExtra("url"));
        assertEquals("本届概况", page.getStringExtra("title"));
        menu.getChildAt(1).performClick();
        assertEquals(DealerListActivity.class.getName(), next(main).getComponent().getClassName());

        Intent article = tapRow(main, news, 0);
        assertEquals("http://www.expo-portal.example/news/100.html", article.getStringExtra("url"));
        assertEquals("新闻详情", article.getStringExtra("title"));
        // Row -1 is position headerCount - 1, the last header view; tapping it must start no
        // activity.
        assertNull(tapRow(main, news, -1));
        main.findViewById(R.id.txt_more).performClick();
        assertEquals("新闻资讯", next(main).getStringExtra("type"));

        // A reload with no touch in between must leave the same 10 rows and a single footer,
        // replacing the first page rather than appending to it.
        reload(main, banner, () -> { });
        assertEquals(10, rows(news));
        assertEquals(1, news.getFooterViewsCount());
    }

    @Test
    public void sessionTabShowsActivitiesAndNewsAndRoutesTaps() throws Exception {
        SharedPreferencesUtils.put(context(), "isPrivate", "0");
        ActivityController<?> controller = launch();
        Activity main = (Activity) controller.get();
        FragmentTabHost tabs = main.findViewById(R.id.tabhost);
        // Child 0 is the session tab; idling lets the tab switch and its fragment transaction run.
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("分会场", tabs.getCurrentTabTag());
        ListView news = tabs.findViewById(R.id.list_newcar);
        // The list must both hold rows and be attached under this activity's window, not merely
        // found in the tab host before the fragment's view is shown.
        assertTrue(waitFor(() -> rows(news) > 0 && news.getRootView() == main.getWindow().getDecorView()));

        ViewGroup activities = main.findViewById(R.id.layout_activity);
        assertEquals(5, activities.getChildCount());
        assertEquals("[热门活动：滑雪]", texts(activities.getChildAt(0)).toString());
        activities.getChildAt(0).performClick();
        Intent page = next(main);
        assertEquals("http://portal.example/activity/300.html", page.getStringExtra("url"));
        assertEquals("活动详情", page.getStringExtra("title"));

        // Row 1 is the second data row after the headers.
        assertEquals("http://portal.example/activity/news/201.html", tapRow(main, news, 1).getStringExtra("url"));
        main.findViewById(R.id.txt_more).performClick();
        assertEquals("活动资讯", next(main).getStringExtra("type"));
        main.findViewById(R.id.txt_activity_more).performClick();
        assertEquals(ActivityListActivity.class.getName(), next(main).getComponent().getClassName());

        ChildViewPager banner = tabs.findViewById(R.id.viewpager);
        // The banner is tapped while the reload is in flight; afterwards the entries are rebuilt
        // to the same 5, not added to.
        reload(main, banner, () -> tapBanner(banner));
        assertEquals(5, activities.getChildCount());
        // After destroy, 4 idle seconds must leave the carousel on the same page.
        assertCarouselStopsAtDestroy(controller, banner);
    }

    @Test
    public void leavingTheSessionTabBeforeItsAnswerArrivesIsHarmless() throws Exception {
        SharedPreferencesUtils.put(context(), "isPrivate", "0");
        ActivityController<?> controller = launch();
        FragmentActivity main = (FragmentActivity) controller.get();
        ((FragmentTabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
        // Running pending transactions creates the session fragment now, so its request is sent
        // before the activity is destroyed.
        main.getSupportFragmentManager().executePendingTransactions();
        controller.destroy();
        long end = System.currentTimeMillis() + 2_000;
        // For 2 wall-clock seconds the main looper keeps idling, so a late answer reaches the
        // destroyed screen; the test passes if nothing throws meanwhile.
        assertTrue(waitFor(() -> System.currentTimeMillis() > end));
    }
}
