/*
 * Tests of the paged list screens and the hot-activity grid. XListView is driven by raw touch
 * events and by clicking its footer, and each step waits until the row count reaches the expected
 * value: 10 for the first page and 12 once the second page is added. A refresh must bring the
 * count back to the first page. Taps on rows and grid entries are checked through the URL and
 * title extras of the started intent.
 */
package com.quarevan.snowexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;

import com.quarevan.snowexpo.activity.ActivityListActivity;
import com.quarevan.snowexpo.activity.DealerListActivity;
import com.quarevan.snowexpo.activity.NewsInfoListActivity;
import com.quarevan.snowexpo.view.XListView;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTest {
    private static void loadMore(XListView list) {
        // HeaderViewListAdapter counts headers and footers, so its last position is the footer
        // view, and getView hands back that same footer instance to click.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        adapter.getView(adapter.getCount() - 1, null, list).performClick();
    }

    private static void pullDown(XListView list) {
        // A 600-pixel downward drag in three 200-pixel steps, released at the bottom, as a user
        // pulls the list to refresh.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 450, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, 100, 650, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 650, 0));
    }

    /** A finger laid on the list at y and taken away, as a touch while an answer is awaited. */
    private static void touch(XListView list, int y) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 100, y, 0));
    }

    @Test
    public void newsListPagesRefreshesAndOpensAnArticle() {
        Activity activity = Robolectric.buildActivity(NewsInfoListActivity.class,
                new Intent().putExtra("type", "新闻资讯")).setup().get();
        XListView list = activity.findViewById(R.id.list_newsinfo);
        // The first page gives 10 rows; the next page adds 2, making 12.
        assertTrue(waitFor(() -> rows(list) == 10));
        loadMore(list);
        assertTrue(waitFor(() -> rows(list) == 12));
        pullDown(list);
        // A touch landing while the refresh answer is awaited must not stop the list from going
        // back to the first 10 rows.
        touch(list, 300);
        assertTrue(waitFor(() -> rows(list) == 10));
        // The first data row shows its title, summary, source and date; getHeaderViewsCount skips
        // the header to reach it.
        assertEquals("[新闻：滑雪展区开放, 滑雪展区的最新消息, 雪博会, 2026-12-01]",
                texts(list.getAdapter().getView(list.getHeaderViewsCount(), null, list)).toString());

        // Row 2 is the third data row, whose URL ends in 102.
        Intent article = tapRow(activity, list, 2);
        assertEquals("http://portal.example/news/102.html", article.getStringExtra("url"));
        assertEquals("新闻详情", article.getStringExtra("title"));
    }

    @Test
    public void hotActivitiesFillATwoColumnGrid() {
        Activity activity = Robolectric.buildActivity(ActivityListActivity.class).setup().get();
        GridLayout grid = activity.findViewById(R.id.layout_activity);
        // Five entries in two columns: the fifth, at index 4, lands in row 4 / 2 = 2.
        assertTrue(waitFor(() -> grid.getChildCount() == 5));
        assertEquals("[热门活动：冰壶]", texts(grid.getChildAt(4)).toString());
        assertEquals(GridLayout.spec(2), ((GridLayout.LayoutParams) grid.getChildAt(4).getLayoutParams()).rowSpec);
        // Images arrive after the entries, so the wait lasts until every entry's first child
        // ImageView has a drawable.
        assertTrue(waitFor(() -> IntStream.range(0, 5)
                .allMatch(i -> ((ImageView) ((ViewGroup) grid.getChildAt(i)).getChildAt(0)).getDrawable() != null)));

        grid.getChildAt(4).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://expo-api.example/activity/304.html", page.getStringExtra("url"));
        assertEquals("活动详情", page.getStringExtra("title"));
    }

    @Test
    public void companyListPagesUntilTheLastAndOpensACompany() {
        Activity activity = Robolectric.buildActivity(DealerListActivity.class).setup().get();
        XListView list = activity.findViewById(R.id.list_dealer);
        assertTrue(waitFor(() -> rows(list) == 10));
        assertEquals("[冬季两项器材公司, 简介: 专业冬季两项器材与服务]",
                texts(list.getAdapter().getView(list.getHeaderViewsCount() + 7, null, list)).toString());
        pullDown(list);
        touch(list, 300);
        // Right after the pull the list is expected to be empty, before the refreshed first page
        // arrives.
        assertEquals(0, rows(list));
        assertTrue(waitFor(() -> rows(list) == 10));
        loadMore(list);
        assertTrue(waitFor(() -> rows(list) == 12));
        // Asking past the last page brings a toast saying there is no more data, and the list
        // keeps its 12 rows.
        loadMore(list);
        assertTrue(waitFor(() -> ShadowToast.showedToast("已无更多数据")));
        assertEquals(12, rows(list));

        // Row 11 is the last of the 12 rows.
        Intent company = tapRow(activity, list, 11);
        assertEquals("http://expo.example/company/411.html", company.getStringExtra("url"));
        assertEquals("企业详情", company.getStringExtra("title"));
    }
}
