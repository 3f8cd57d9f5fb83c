/*
 * Loads an image URL into an ImageView with Glide, showing the placeholder resource until the load
 * finishes.
 */
package com.quarevan.snowexpo.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GlideLoadUtils {
    public void glideLoad(Context context, String url, ImageView imageView, int placeholder) {
        Glide.with(context).load(url).placeholder(placeholder).into(imageView);
    }
}
