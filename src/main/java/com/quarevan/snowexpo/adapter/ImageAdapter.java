/*
 * Supplies a ViewPager with a fixed list of RelativeLayout pages. instantiateItem maps any
 * position into the list, detaches the page from its current parent and then adds it to the
 * container. destroyItem does nothing, so pages stay attached until they are reused.
 */
package com.quarevan.snowexpo.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import java.util.List;

public class ImageAdapter extends PagerAdapter {
    private List<RelativeLayout> viewlist;

    public ImageAdapter(List<RelativeLayout> list) {
        this.viewlist=list;
    }

    @Override
    public int getCount() {
        return viewlist.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // This needs a non-empty list, and it wraps the position: with 3 pages, position 7 maps to
        // 1.
        int index=position%viewlist.size();
        if (index < 0){
            // A negative remainder is shifted into range, so with 3 pages position -1 maps to 2.
            index+=viewlist.size();
        }
        RelativeLayout view=viewlist.get(index);
        ViewParent vp=view.getParent();
        // A view can have only one parent, so it is removed from its old one before addView.
        if (vp!=null){
            ViewGroup parent=(ViewGroup)vp;
            parent.removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
