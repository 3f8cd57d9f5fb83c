/*
 * Shows one dealer's detail page, with a swipeable image banner at the top and the dealer's name,
 * address and a tappable phone number below. onCreate reads "spid" from the starting intent and
 * requests the dealer's data. On success the JSON "data" object is kept in dealerData and the
 * thumb URLs go into pagerList, then message 0 to handler builds the banner (initViewPager) and
 * fills the text (initDealerData) from those two fields. The banner advances itself every
 * autoChangeTime ms through runnable and viewHandler, and its page indicator dots follow the
 * current page. Tapping the phone number opens a confirm dialog that places a call.
 */
package com.quarevan.snowexpo.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.adapter.ImageAdapter;
import com.quarevan.snowexpo.utils.GlideLoadUtils;
import com.quarevan.snowexpo.utils.OkHttpUtils;
import com.quarevan.snowexpo.utils.ScreenUtils;
import com.quarevan.snowexpo.view.ChildViewPager;
import com.quarevan.snowexpo.view.LoadingFramelayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealerActivity extends FragmentActivity{
    private LoadingFramelayout mLoadingFramelayout;
    private int width, item_width;
    private String[] navStr;
    private ArrayList<Fragment> fragments;
    private HorizontalScrollView mHorizontalScrollView;
    private int beginPosition;
    private int endPosition;
    private int currentFragmentIndex;
    private ImageView mImageView;
    private LinearLayout mLinearLayout;
    private String spid,introduce;
    private TextView txt_title,txt_dealername,txt_dealeraddress,txt_salecar,txt_dealerphone;
    /**
     * The "data" object from the last successful response. initDealerData and the phone dialog's
     * callbacks read it later, so it must be set before message 0 is handled.
     */
    private JSONObject dealerData;
    /**
     * Delay in milliseconds between automatic banner page changes. It is also the wait restarted
     * after every page selection.
     */
    private int autoChangeTime = 3000;
    private boolean isEnd;
    private List<RelativeLayout> viewlist;
    private LinearLayout dotGroup;
    private ImageView dot;
    private ImageView[] dots;
    private ImageAdapter viewPagerAdapter;
    private ChildViewPager viewPager;
    private Runnable runnable;
    private int pageNum = 1;
    /**
     * Absolute thumb URLs for the banner, one map per image under "thumb". It is recreated at the
     * start of each request, so a reload starts from an empty list.
     */
    private List<HashMap<String, Object>> pagerList;
    private Intent intent;
    private LinearLayout llayout_dealerphone;
    private View view_line,view_line1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoadingFramelayout = new LoadingFramelayout(this,R.layout.activity_dealer);
        setContentView(mLoadingFramelayout);
        spid = getIntent().getStringExtra("spid");
        width = ScreenUtils.getWidth(this);
        item_width = width / 2;
        initView();
        pageNum = 1;
        getDealerData();
    }

    private void initView() {
        txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("企业详情");
        txt_dealername= (TextView) findViewById(R.id.txt_dealername);
        txt_dealeraddress= (TextView) findViewById(R.id.txt_dealeraddress);
        txt_dealerphone= (TextView) findViewById(R.id.txt_dealerphone);
        view_line= findViewById(R.id.view_line);
        view_line1=  findViewById(R.id.view_line1);
    }

    /**
     * Requests the dealer named by spid. Any exception while reading or parsing the body,
     * including a missing "data" object or "thumb" array, routes to onFailure, which offers a
     * reload that calls this method again.
     */
    private void getDealerData(){
        pagerList = new ArrayList<HashMap<String, Object>>();
        String url = "http://expo-api.example/?m=app&c=app_shops_data&a=app_shops_content&sid=" + spid;
        OkHttpUtils.getInstance().Get(url, new OkHttpUtils.MyCallBack() {
            @Override
            public void onFailure(Request request, Exception e) {
                mLoadingFramelayout.loadingFailed();
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                    @Override
                    public void onReload() {
                        mLoadingFramelayout.startLoading();
                        getDealerData();
                    }
                });
            }

            @Override
            public void onSuccess(Response response) {
                try {
                    String html = response.body().string();
                    if (html != null) {
                        JSONObject jsonObject = new JSONObject(html);
                        dealerData = jsonObject.getJSONObject("data");
                        JSONArray thumbData = dealerData.getJSONArray("thumb");
                        for (int i = 0; i < thumbData.length(); i++) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("thumb", "http://expo-api.example/" + thumbData.getString(i));
                            pagerList.add(map);
                        }
                        handler.sendEmptyMessage(0x0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(response.request(), e);
                }
            }

            @Override
            public void onError(Response response) {
                onFailure(response.request(), null);
            }

            @Override
            public void onLoadingBefore(Request request) {

            }
        });
    }
    /**
     * Runs the page setup only after the data has arrived. The divider lines stay hidden until
     * then.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0x0) {
                mLoadingFramelayout.completeLoading();
                view_line.setVisibility(View.VISIBLE);
                view_line1.setVisibility(View.VISIBLE);
                initViewPager();
                initDealerData();
            }
        }
    };
    private void initViewPager(){
        //顶层图片部分
        viewPager = (ChildViewPager) findViewById(R.id.viewpager);
        // These params are resized to the full width and a 41:25 height, such as 1080 * 25 / 41 =
        // 658 pixels. The same object is then given to every page layout, so each page matches the
        // pager.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width * 25 / 41;
        viewPager.setFocusable(true);
        viewPager.setFocusableInTouchMode(true);
        viewPager.requestFocus();
        viewlist = new ArrayList<RelativeLayout>();
        // With no thumbs the banner still gets one page showing the default picture, so the
        // adapter and dots never have zero items.
        if (pagerList.isEmpty()) {
            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(DealerActivity.this).inflate(R.layout.item_viewpager, null);
            relativeLayout.setLayoutParams(layoutParams);
            ImageView imgview_pager = (ImageView) relativeLayout.findViewById(R.id.img_viewpager);
            imgview_pager.setImageResource(R.drawable.default_pic);
            viewlist.add(relativeLayout);
        } else {
            for (int i = 0; i < pagerList.size(); i++) {
                RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(DealerActivity.this).inflate(R.layout.item_viewpager, null);
                relativeLayout.setLayoutParams(layoutParams);
                ImageView imgview_pager = (ImageView) relativeLayout.findViewById(R.id.img_viewpager);
                GlideLoadUtils utils = new GlideLoadUtils();
                utils.glideLoad(DealerActivity.this, pagerList.get(i).get("thumb").toString(), imgview_pager, R.drawable.default_pic);
                viewlist.add(relativeLayout);
            }
        }
        viewPagerAdapter = new ImageAdapter(viewlist);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
            @Override
            public void onSingleTouch() {
            }
        });
        // Every selection, whether from a swipe, a dot tap or the timer, moves the white dot and
        // restarts the full delay. The next automatic change is therefore always autoChangeTime
        // after the most recent page change.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurDot(position);
                viewHandler.removeCallbacks(runnable);
                viewHandler.postDelayed(runnable, autoChangeTime);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        dotGroup = (LinearLayout) findViewById(R.id.dotGroup);
        dotGroup.removeAllViews();
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ShowImage.DensityUtil.dip2px(DealerActivity.this, 8), ShowImage.DensityUtil.dip2px(DealerActivity.this, 8));
        pp.setMargins(ShowImage.DensityUtil.dip2px(DealerActivity.this, 5), ShowImage.DensityUtil.dip2px(DealerActivity.this, 5), ShowImage.DensityUtil.dip2px(DealerActivity.this, 5),
                ShowImage.DensityUtil.dip2px(DealerActivity.this, 5));
        // One dot per adapter page, with its index stored as its tag. The dot's click listener
        // reads the tag to jump to that page.
        dots = new ImageView[viewPagerAdapter.getCount()];
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            dot = new ImageView(this);
            dot.setLayoutParams(pp);
            dots[i] = dot;
            dots[i].setTag(i);
            dots[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int curPage = (int) v.getTag();
                    setCurView(curPage);
                }
            });
            if (i == 0) {
                dots[i].setBackgroundResource(R.drawable.point_white);
            } else {
                dots[i].setBackgroundResource(R.drawable.point);
            }
            dotGroup.addView(dots[i]);
        }
        // Picks the page after the current one, wrapping to 0 after the last. With 3 pages, page 2
        // gives 3, which becomes 0. The index is sent as the message's what value to viewHandler.
        runnable = new Runnable() {
            @Override
            public void run() {
                int next = viewPager.getCurrentItem() + 1;
                if (next >= viewPagerAdapter.getCount()) {
                    next = 0;
                }
                viewHandler.sendEmptyMessage(next);
            }
        };
        // 延迟发送消息
        viewHandler.postDelayed(runnable, autoChangeTime);
    }
    /**
     * Turns a message's what value into a page change through setCurView. That change fires
     * onPageSelected, which schedules runnable again and keeps the auto-advance going.
     */
    @SuppressLint("HandlerLeak")
    private final Handler viewHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setCurView(msg.what);
        }
    };

    @Override
    protected void onDestroy() {
        // Drops the pending runnable and any queued page messages, so the auto-advance stops with
        // the activity.
        viewHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Marks only the dot at the given index as the current page and resets all others.
     */
    private void setCurDot(int positon) {
        for (int i = 0; i < dots.length; i++) {
            if (positon == i) {
                dots[i].setBackgroundResource(R.drawable.point_white);
            } else {
                dots[i].setBackgroundResource(R.drawable.point);
            }

        }
    }

    /**
     * Maps a negative index to the last page and indexes above the page count to the first. For
     * example, -1 with 3 pages becomes 2.
     */
    private void setCurView(int position) {
        if (position < 0) {
            position = viewPagerAdapter.getCount() - 1;
        } else if (position > viewPagerAdapter.getCount()) {
            position = 0;
        }
        viewPager.setCurrentItem(position);
    }

    private void initDealerData(){
        try {
                // Each getString throws JSONException when its key is missing. The single catch
                // then skips the remaining fields.
                txt_dealername.setText(dealerData.getString("name"));
                txt_dealeraddress.setText("企业地址: "+dealerData.getString("address"));
                String String_tel4="联系方式: "+ dealerData.getString("tel4");
                SpannableStringBuilder spanableInfo = new SpannableStringBuilder(String_tel4);
                // The text is split at its first space, which follows the fixed label. The label
                // before it is colored black, and everything from the space to the end, the number
                // itself, is made clickable and colored blue.
                spanableInfo.setSpan(new ForegroundColorSpan(Color.BLACK),0,String_tel4.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanableInfo.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        LinearLayout linearLayout = (LinearLayout)LayoutInflater.from(DealerActivity.this).inflate(R.layout.isquit, null);
                        final Dialog dialog1 = new AlertDialog.Builder(DealerActivity.this).create();
                        // The custom layout is set after show(), because AlertDialog builds its
                        // own content when first shown and would replace one set earlier.
                        dialog1.show();
                        dialog1.setContentView(linearLayout);
                        TextView txt_title=(TextView)linearLayout.findViewById(R.id.txt_title);
                        try {
                            txt_title.setText("确定拨打客服热线?"+dealerData.getString("tel4"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Button btn_confirm = (Button) linearLayout.findViewById(R.id.btn_confirm);
                        Button btn_cancel = (Button) linearLayout.findViewById(R.id.btn_cancel);
                        btn_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog1.dismiss();
                            }
                        });
                        btn_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog1.dismiss();
                                String mobile="";
                                try {
                                    mobile = dealerData.getString("tel4");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                // ACTION_CALL dials directly and needs the CALL_PHONE permission.
                                // Without it startActivity throws SecurityException, which is
                                // caught here.
                                Intent phoneIntent = new Intent(Intent.ACTION_CALL,
                                        Uri.parse("tel:" + mobile));
                                phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(phoneIntent);
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                    }
                                }
                            }

                        );
                    }
                }, String_tel4.indexOf(" "), String_tel4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanableInfo.setSpan(new ForegroundColorSpan(Color.parseColor("#0096E0")), String_tel4.indexOf(" "), String_tel4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt_dealerphone.setText(spanableInfo);
                // The click span only reacts with a LinkMovementMethod.
                txt_dealerphone.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    private void initViewPagerDetail() {
        fragments = new ArrayList<Fragment>();
        for (int i = 0; i < navStr.length; i++) {
        }
    }
}
