/*
 * Handles the pull itself in onTouchEvent. Moves made while the first row is visible and no
 * refresh is running grow or shrink the header and consume the event. Lifting the finger either
 * starts a refresh at refreshHeight or springs the header back. Footer loads are guarded by the
 * loading flag and pullLoadEnable, and the scroll listener starts one when the list settles on its
 * last row. Callers end each cycle with stopRefresh or stopLoadMore, which clear those flags.
 */
package com.quarevan.snowexpo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose header refreshes when pulled down from the top (onRefresh) and whose footer
 * loads more (onLoadMore) when tapped or reached by scrolling, while pull-load is enabled. Header
 * and footer are not list items.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
    private final TextView header;
    private final TextView footer;
    /**
     * 60 dp in pixels: the header height a pull must reach to refresh, and the height the header
     * holds while refreshing.
     */
    private final int refreshHeight;
    private IXListViewListener listener;
    /**
     * Raw Y of the previous event, or -1 when no gesture is being tracked.
     */
    private float lastY = -1;
    private boolean refreshing;
    private boolean loading;
    private boolean pullLoadEnable;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        LinearLayout headerBox = new LinearLayout(context);
        // The header starts at zero height inside a wrapper, and only its LayoutParams height
        // changes while the user pulls.
        headerBox.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // false makes the header row not selectable.
        addHeaderView(headerBox, null, false);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, refreshHeight / 4, 0, refreshHeight / 4);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);
        // Hides the footer until a caller enables loading.
        setPullLoadEnable(false);
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footer.setText("加载更多");
        // The label is reset here so re-enabling shows the idle text.
        footer.setVisibility(enable ? VISIBLE : GONE);
    }

    public void stopRefresh() {
        refreshing = false;
        // With refreshing already false, this collapses the header and resets its label to the
        // pull prompt.
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footer.setText("加载更多");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no baseline yet, the current position becomes the baseline, so a first move without
        // a recorded down gives a zero delta.
        if (lastY == -1) {
            lastY = event.getRawY();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = event.getRawY() - lastY;
                lastY = event.getRawY();
                int height = header.getLayoutParams().height;
                // Pulls only at the top and never during a refresh; an open header can shrink with
                // an upward move, while a closed one needs a downward move to open.
                if (!refreshing && getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
                    // Half of the finger's travel, so the header follows with some resistance.
                    setHeaderHeight(height + (int) (deltaY / 2));
                    // Returning true keeps the list from scrolling while the header changes
                    // height.
                    return true;
                }
                break;
            // Any other action, UP and CANCEL included, ends the tracking.
            default:
                lastY = -1;
                // Released at or past the threshold: e.g. with a 120 px threshold, a 130 px header
                // snaps to 120 px and onRefresh runs once, since refreshing blocks a repeat until
                // stopRefresh.
                if (!refreshing && header.getLayoutParams().height >= refreshHeight) {
                    // Set before setHeaderHeight so the header shows the refreshing label.
                    refreshing = true;
                    setHeaderHeight(refreshHeight);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else if (!refreshing) {
                    setHeaderHeight(0);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
        // Heights below zero clamp to zero, so pushing up past closed just keeps the header
        // hidden.
        lp.height = Math.max(0, height);
        header.setLayoutParams(lp);
        // The label follows the state: refreshing first, then whether the pull has reached the
        // threshold.
        header.setText(refreshing ? "正在刷新…" : lp.height >= refreshHeight ? "松开刷新" : "下拉刷新");
    }

    private void startLoadMore() {
        // Blocks a second load while one runs, and any load when loading is disabled or no
        // listener is set.
        if (pullLoadEnable && !loading && listener != null) {
            loading = true;
            footer.setText("正在加载…");
            listener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads once scrolling stops with the last position, the footer, visible; the count check
        // skips a list that holds only its header and footer, e.g. a count of 2.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
                && getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
            startLoadMore();
        }
    }

    /**
     * Left empty; only the state change matters here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
