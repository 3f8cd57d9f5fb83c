package com.quarevan.snowexpo;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows, so TabHost and TabSpec run their own code: Robolectric's legacy shadows of them
 * add a tab's indicator to the TabHost, not to its TabWidget, where MainActivity looks for it.
 */
public class RealTabs {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
