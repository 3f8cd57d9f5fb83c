package com.quarevan.snowexpo.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds a content layout, inflated at once so its views can be found, behind a loading state.
 * completeLoading shows the content; loadingFailed shows a reload control that calls the
 * OnReloadListener; startLoading goes back to the loading state.
 */
public class LoadingFramelayout extends FrameLayout {
    private final View content;
    private final ProgressBar progress;
    private final TextView reload;
    private OnReloadListener onReloadListener;

    public interface OnReloadListener {
        void onReload();
    }

    public LoadingFramelayout(Context context, int layoutRes) {
        super(context);
        content = LayoutInflater.from(context).inflate(layoutRes, this, false);
        addView(content);
        progress = new ProgressBar(context);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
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
        addView(reload, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        startLoading();
    }

    public void setOnReloadListener(OnReloadListener onReloadListener) {
        this.onReloadListener = onReloadListener;
    }

    public void startLoading() {
        show(View.INVISIBLE, View.VISIBLE, View.GONE);
    }

    public void completeLoading() {
        show(View.VISIBLE, View.GONE, View.GONE);
    }

    public void loadingFailed() {
        show(View.INVISIBLE, View.GONE, View.VISIBLE);
    }

    private void show(int contentVisibility, int progressVisibility, int reloadVisibility) {
        content.setVisibility(contentVisibility);
        progress.setVisibility(progressVisibility);
        reload.setVisibility(reloadVisibility);
    }
}
