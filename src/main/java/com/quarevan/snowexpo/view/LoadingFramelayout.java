package com.quarevan.snowexpo.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds a content layout, inflated at once so its views can be found, under a loading cover.
 * completeLoading uncovers the content; loadingFailed covers it with a reload control that calls the
 * OnReloadListener; startLoading covers it with the progress again. The content itself stays
 * visible underneath, so uncovering it does not move focus into a list whose data is changing.
 */
public class LoadingFramelayout extends FrameLayout {
    private final FrameLayout progress;
    private final TextView reload;
    private OnReloadListener onReloadListener;

    public interface OnReloadListener {
        void onReload();
    }

    public LoadingFramelayout(Context context, int layoutRes) {
        super(context);
        addView(LayoutInflater.from(context).inflate(layoutRes, this, false));
        progress = new FrameLayout(context);
        progress.addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        reload = new TextView(context);
        reload.setText("加载失败，点击重新加载");
        reload.setGravity(Gravity.CENTER);
        reload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onReloadListener != null) {
                    onReloadListener.onReload();
                }
            }
        });
        for (View cover : new View[]{progress, reload}) {
            cover.setBackgroundColor(Color.WHITE);
            cover.setClickable(true);
            addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        startLoading();
    }

    public void setOnReloadListener(OnReloadListener onReloadListener) {
        this.onReloadListener = onReloadListener;
    }

    public void startLoading() {
        show(View.VISIBLE, View.GONE);
    }

    public void completeLoading() {
        show(View.GONE, View.GONE);
    }

    public void loadingFailed() {
        show(View.GONE, View.VISIBLE);
    }

    private void show(int progressVisibility, int reloadVisibility) {
        progress.setVisibility(progressVisibility);
        reload.setVisibility(reloadVisibility);
    }
}
