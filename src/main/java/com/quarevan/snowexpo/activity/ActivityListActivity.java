/*
 * Loads the list of hot activities from the expo server and shows them as a two-column grid of
 * image cards with titles, each opening WebViewActivity when tapped. onCreate measures the screen
 * width, finds the views, then starts getActivityData. A successful answer fills activityList and
 * posts message 0 to the handler, whose handleMessage ends the loading view and calls initActivity
 * to build the grid from that list. A failed or refused answer switches the loading view to its
 * failed state, whose reload clears the list and requests again.
 */
package com.quarevan.snowexpo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.utils.OkHttpUtils;
import com.quarevan.snowexpo.utils.ProgressBarUtils;
import com.quarevan.snowexpo.view.LoadingFramelayout;
import com.quarevan.snowexpo.view.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityListActivity extends Activity{
	private LoadingFramelayout mLoadingFramelayout;
	private TextView txt_title;
	private GridLayout layout_activity;
    /**
     * Each entry holds "thumb", "link", "title" and "id" strings. It is filled by the network
     * callback and read by initActivity, so it must be complete before message 0 is posted.
     */
    private List<HashMap<String, String >> activityList;
    private Intent intent;
    /**
     * Screen width in pixels, from the default display's metrics. Each grid cell and each image is
     * half of it wide.
     */
    private int width;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoadingFramelayout = new LoadingFramelayout(this,R.layout.activity_activitylist);
		setContentView(mLoadingFramelayout);
		DisplayMetrics metrics = new DisplayMetrics();
		ActivityListActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width=metrics.widthPixels;
		init();
		getActivityData();
	}
	private void init() {
		txt_title= (TextView) findViewById(R.id.txt_title);
		txt_title.setText("热门活动");
		layout_activity= (GridLayout) findViewById(R.id.layout_activity);
        activityList=new ArrayList<HashMap<String, String>>();
	}
    private void getActivityData() {
        // If the request fails or its answer is refused or unreadable, the loading view offers a
        // reload, which empties the list, restarts loading and calls this method again.
        OkHttpUtils.getInstance().Get("http://expo-api.example/?m=app&c=app_activity_data&a=app_activity_list", new OkHttpUtils.MyCallBack() {
            @Override
            public void onFailure(Request request, Exception e) {
                mLoadingFramelayout.loadingFailed();
                mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
                    @Override
                    public void onReload() {
                        // Cleared before retrying so a second successful load does not append to
                        // entries left from an earlier attempt.
                        activityList.clear();
                        mLoadingFramelayout.startLoading();
                        getActivityData();
                    }
                });
            }
            @Override
            public void onSuccess(Response response) {
                try {
                    String json = response.body().string();
                    if (json!= null) {
                        JSONObject jsonObject = new JSONObject(json);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        String code = jsonObject.getString("code");
                        // Only a code of "200" fills the list. Any other code offers the reload.
                        if (TextUtils.isEmpty(code) == false && "200".equals(code)) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                JSONObject object = jsonArray.getJSONObject(i);
                                // The thumb path is joined to the host with a "/" between them,
                                // while the link is joined to the host directly, so link values
                                // are expected to carry their own leading slash.
                                map.put("thumb", "http://expo-api.example/"+object.getString("thumb"));
                                map.put("link", "http://expo-api.example"+object.getString("link"));
                                map.put("title", object.getString("title"));
                                map.put("id",object.getString("id"));
                                activityList.add(map);
                            }
                            // Handing off to the handler makes the grid get built in handleMessage
                            // on the thread that created the handler, not in this callback.
                            handler.sendEmptyMessage(0x0);
                        } else {
                            onFailure(response.request(), null);
                        }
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
     * Created as a field initializer, so it is bound to the thread that constructs the activity.
     * Only message 0 is acted on.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x0) {
                mLoadingFramelayout.completeLoading();
                initActivity();
                ProgressBarUtils.cancel();
            }
        }
    };
    /**
     * Lays out activityList in rows of two, filling row by row. The row count rounds up: 4 entries
     * give 2 rows, 5 entries give 5 / 2 + 1 = 3 rows.
     */
    private void initActivity() {
        int mRows = 0;
        if(activityList.size() % 2 ==0){
            mRows = activityList.size() / 2;
        }else {
            mRows = activityList.size() / 2 + 1;
        }
        Log.e("1233",String.valueOf(mRows));
        int mPosition = 0;
        for(int i = 0 ; i < mRows; i++) {
            for(int j = 0; j < 2; j++) {
                Log.e("12333",String.valueOf(mPosition));
                // Stops the last row early when the count is odd. With 5 entries, row 2 places
                // index 4 at j = 0; at j = 1 mPosition is 5, equal to the size, so the loop breaks
                // before reading past the list.
                if (activityList.size() % 2 != 0 && activityList.size() == mPosition) {
                    break;
                }
                final String imgUrl = activityList.get(mPosition).get("thumb");
                Log.e("1233",imgUrl);
                final String link = activityList.get(mPosition).get("link");
                final String id = activityList.get(mPosition).get("id");
                final String title = activityList.get(mPosition).get("title");
                RelativeLayout layout=new RelativeLayout(this);
                // The click listener captures the final locals for this entry, so each card opens
                // the detail page with its own image and link.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intent = new Intent(ActivityListActivity.this, WebViewActivity.class);
                        intent.putExtra("img_url", imgUrl);
                        intent.putExtra("url", link);
                        intent.putExtra("title","活动详情");
                        intent.putExtra("id","");
                        intent.putExtra("sharetitle","");
                        startActivity(intent);
                    }
                });
                RoundImageView roundImageView = new RoundImageView(ActivityListActivity.this, 1, 45);
                // A fixed id, so the title below can be aligned to the image. Each card reuses the
                // same id, which works because the alignment rule is resolved only among the
                // children of that card's own RelativeLayout.
                roundImageView.setId(Integer.MAX_VALUE - 1000);
                // The height keeps a 17:22 shape using integer division. For example, a width of
                // 1080 gives 540 / 17 = 31, then 31 * 22 = 682 pixels.
                RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(width / 2, width / 2 / 17 * 22);
                imgLayoutParams.setMargins(20, 20, 20, 20);
                roundImageView.setLayoutParams(imgLayoutParams);
                // Glide is asked for a bitmap of the same size as the view's layout params.
                Glide.with(this).load(imgUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).override(width / 2, width/2 / 17 * 22).into(roundImageView);
                layout.addView(roundImageView);
                // Advanced here, after every read of this entry, so the next cell reads the next
                // entry.
                mPosition++;
                // Row i and column j place the card in the grid cell matching its loop position.
                GridLayout.Spec spec1 = GridLayout.spec(i);
                GridLayout.Spec spec2 = GridLayout.spec(j);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(spec1, spec2);
                params.width = width/2;
                params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
                TextView textview=new TextView(this);
                RelativeLayout.LayoutParams textLayoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                textLayoutParams.setMargins(20,20,20,0);
                // Aligning the title's bottom to the image's bottom lays the text over the lower
                // part of the picture instead of below it.
                textLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,roundImageView.getId());
                textview.setLayoutParams(textLayoutParams);
                textview.setText(title);
                textview.setTextSize(12);
                textview.setTextColor(Color.WHITE);
                textview.setBackgroundResource(R.drawable.border_corner);
                textview.setPadding(10,0,0,20);
                // At most two lines keep long titles from growing past the image they overlay.
                textview.setMaxLines(2);
                layout.addView(textview);
                layout_activity.addView(layout,params);
            }
        }
    }
}
