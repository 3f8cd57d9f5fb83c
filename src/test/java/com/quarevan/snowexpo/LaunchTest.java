/*
 * Checks that the launcher activity, started as the host does, shows a tab host with three tabs in
 * a fixed order and opens on the middle one, at index 1.
 */
package com.quarevan.snowexpo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.FragmentTabHost;
import android.widget.TabWidget;

import org.junit.Test;

public class LaunchTest extends AppTest {
    @Test
    public void launcherShowsThreeTabsWithTheExpoSelected() throws Exception {
        Activity main = (Activity) launch().get();
        FragmentTabHost tabHost = main.findViewById(R.id.tabhost);
        TabWidget tabs = tabHost.getTabWidget();

        assertEquals(3, tabs.getTabCount());
        // texts gathers every shown text under a tab, so each tab must show exactly its one label.
        assertEquals("[分会场]", texts(tabs.getChildTabViewAt(0)).toString());
        assertEquals("[雪博会]", texts(tabs.getChildTabViewAt(1)).toString());
        assertEquals("[我的]", texts(tabs.getChildTabViewAt(2)).toString());
        assertEquals(1, tabHost.getCurrentTab());
        // A tab's tag equals its label.
        assertEquals("雪博会", tabHost.getCurrentTabTag());
    }
}
