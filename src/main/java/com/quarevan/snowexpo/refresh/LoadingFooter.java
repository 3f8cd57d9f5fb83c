/*
 * Keeps a two-state flag and a centred TextView whose visibility follows it. setState stores the
 * state and shows the fixed message only for InvalidateNet. For any other state it uses GONE, so
 * the footer takes no room in the list.
 */
package com.quarevan.snowexpo.refresh;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The list footer that tells a network error; idle, it shows nothing.
 */
public class LoadingFooter {
    public enum State {
        Idle, InvalidateNet
    }

    private final TextView view;
    private State state = State.Idle;

    public LoadingFooter(Context context) {
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText("网络不可用，请稍后重试");
        // Going through setState rather than only the field applies the GONE visibility from the
        // start.
        setState(State.Idle);
    }

    public View getView() {
        return view;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        view.setVisibility(state == State.InvalidateNet ? View.VISIBLE : View.GONE);
    }
}
