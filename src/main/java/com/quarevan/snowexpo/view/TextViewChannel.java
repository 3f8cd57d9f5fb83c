/*
 * Builds list items by inflating a layout, sizing it from a width and loading an image from a URL
 * into it with Glide. Each method returns a detached view that carries LinearLayout parameters, so
 * the sizing applies when it is added to a LinearLayout. Sizes use integer arithmetic, so each
 * division truncates before any later multiplication.
 */
package com.quarevan.snowexpo.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.utils.ScreenUtils;

public class TextViewChannel {
    /**
     * The item is a square a quarter of the screen width, and the icon is a tenth of that width:
     * on a 1080-pixel screen the item is 270 by 270 and the icon 108 by 108.
     */
    public static View createHotView(Context context, String url, String title) {
        int width = ScreenUtils.getWidth(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width / 4, width / 4);
        View v = LayoutInflater.from(context).inflate(R.layout.item_hotbrand, null);
        v.setLayoutParams(linearParams);
        TextView textHotView = (TextView) v.findViewById(R.id.txt_hotbrand);
        textHotView.setSingleLine();
        textHotView.setGravity(Gravity.CENTER);
        textHotView.setText(title);
        textHotView.setTextColor(context.getResources().getColorStateList(R.color.black));
        ImageView img = (ImageView) v.findViewById(R.id.img_hotbrand);
        ViewGroup.LayoutParams lp = img.getLayoutParams();
        lp.width = width * 2 / 20;
        lp.height = width * 2 / 20;
        img.setLayoutParams(lp);
        // Glide decodes the image at the icon's 108-by-108 size, shows a placeholder until loading
        // finishes and caches the source data on disk.
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .override(width * 2 / 20, width * 2 / 20)
                .placeholder(R.drawable.default_pic_1)
                .centerCrop()
                .into(img);
        return v;
    }

    public static View createTongLanView(Context context, String url, int width) {
        // The height is width/16*3, with truncation first: a width of 1080 gives 1080/16 = 67,
        // then 201.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, width / 16 * 3);
        View v = LayoutInflater.from(context).inflate(R.layout.item_ad, null);
        v.setLayoutParams(linearParams);
        ImageView img = (ImageView) v.findViewById(R.id.img_ad);
        Glide.with(context).load(url).into(img);
        return v;
    }

    public static View createAdView(Context context, String url, int width, String type, String title) {
        // type must not be null, since equals is called on it; any other value takes the second
        // branch.
        if (type.equals("tonglan")) {
            // A width of 1080 gives 67*5 = 335 high.
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, width / 16 * 5);
            View v = LayoutInflater.from(context).inflate(R.layout.item_ad, null);
            v.setLayoutParams(linearParams);
            ImageView img = (ImageView) v.findViewById(R.id.img_ad);
            Glide.with(context).load(url).into(img);
            return v;
        } else {
            Log.e("222223", url);
            // This is a portrait item at half width: a width of 1080 gives 540 wide, and 540/17 =
            // 31, times 22 gives 682 high.
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width / 2, width / 2 / 17 * 22);
            View v = LayoutInflater.from(context).inflate(R.layout.item_ad, null);
            v.setLayoutParams(linearParams);
            RoundImageView img = (RoundImageView) v.findViewById(R.id.img_ad);
            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
            TextView txt = (TextView) v.findViewById(R.id.txt_img_title);
            txt.setText(title);
            txt.setTextSize(12);
            return v;
        }
    }

    public static View createActivityView(Context context, String url, int width, String title) {
        // The item is half the width less 30 pixels: a width of 1080 gives 510 wide, and 510/17 =
        // 30, times 22 gives 660 high.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width / 2 - 30, (width / 2 - 30) / 17 * 22);
        View v = LayoutInflater.from(context).inflate(R.layout.item_ad, null);
        v.setLayoutParams(linearParams);
        RoundImageView img = (RoundImageView) v.findViewById(R.id.img_ad);
        Glide.with(context).load(url).into(img);
        return v;
    }
}
