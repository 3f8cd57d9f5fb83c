package com.quarevan.snowexpo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;

import com.quarevan.snowexpo.view.XListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class XListViewTest extends AppTest {
    private XListView list;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new XListView(activity, null);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, List.of("a", "b")));
        list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore() {
                calls.add("more");
            }
        });
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private View footer() {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        return adapter.getView(adapter.getCount() - 1, null, list);
    }

    @Test
    public void pullingFarFromTheTopRefreshesOnceUntilStopped() {
        drag(100, 120);
        assertEquals(List.of(), calls);
        drag(100, 500);
        drag(100, 500);
        assertEquals(List.of("refresh"), calls);
        list.stopRefresh();
        drag(100, 500);
        assertEquals(List.of("refresh", "refresh"), calls);
    }

    @Test
    public void footerLoadsMoreOnlyWhenEnabledAndNotAlreadyLoading() {
        footer().performClick();
        assertEquals(List.of(), calls);
        list.setPullLoadEnable(true);
        footer().performClick();
        footer().performClick();
        assertEquals(List.of("more"), calls);
        list.stopLoadMore();
        footer().performClick();
        assertEquals(List.of("more", "more"), calls);
    }

    @Test
    public void headerAndFooterAreNotListItems() {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        assertEquals(4, adapter.getCount());
        assertEquals(false, adapter.isEnabled(0));
        assertEquals(true, adapter.isEnabled(1));
        assertEquals(false, adapter.isEnabled(3));
    }
}
