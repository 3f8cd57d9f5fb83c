/*
 * Shows a paged list of news items fetched over HTTP, picking one of two list endpoints from the
 * "type" extra, which is also shown as the title. init wires the XListView so that pull-to-refresh
 * clears the shared list and restarts at page 1, while load-more increments pageNum. Each
 * getListData call appends parsed items to the same list the adapter reads. A successful parse
 * posts message 1 to the handler, which notifies the adapter and ends the refresh and load-more
 * states. A failure switches the loading frame to its failed state, and its reload restarts from
 * page 1. Tapping a row opens WebViewActivity with that item's link, id, thumbnail and title.
 */
package com.quarevan.snowexpo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.adapter.RecommendedAdapter;
import com.quarevan.snowexpo.utils.OkHttpUtils;
import com.quarevan.snowexpo.view.LoadingFramelayout;
import com.quarevan.snowexpo.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsInfoListActivity extends Activity implements View.OnClickListener {

	private ImageView img_search;
	private TextView txt_title;
	private XListView list_newsinfo;
	private List<HashMap<String, Object>> list;
	private Intent intent;
	/**
	 * Page to request next: it is reset to 1 on refresh and reload, and incremented before each
	 * load-more request.
	 */
	private int pageNum = 1;// 分页页数
	private LoadingFramelayout mLoadingFramelayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Wrapping the layout lets the network callbacks switch between content, loading and
		// failed states through completeLoading, loadingFailed and startLoading.
		mLoadingFramelayout = new LoadingFramelayout(
				this, R.layout.activity_newsinfolist);
		setContentView(mLoadingFramelayout);
		intent = getIntent();
		init();
	}

	private void init() {
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText(intent.getStringExtra("type"));
		list_newsinfo = (XListView) findViewById(R.id.list_newsinfo);
		list_newsinfo.setPullLoadEnable(true);
		list = new ArrayList<HashMap<String, Object>>();
		adapter = new RecommendedAdapter(this, list);
		list_newsinfo.setAdapter(adapter);
		list_newsinfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NewsInfoListActivity.this,WebViewActivity.class);
				// The row id is used as the index into list, so every map must hold link, id,
				// thumb and title strings. The relative link gets the host prefix only here.
				intent.putExtra("url", "http://portal.example"+ list.get((int)id).get("link").toString());
				intent.putExtra("id", list.get((int)id).get("id").toString());
				intent.putExtra("title", "新闻详情");
				intent.putExtra("img_url", list.get((int)id).get("thumb").toString());
				intent.putExtra("sharetitle", list.get((int)id).get("title").toString());
				startActivity(intent);
			}
		});
		list_newsinfo.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Clearing and notifying before the request empties the screen at once; new rows
				// appear only when the handler processes the next success.
				list.clear();
				adapter.notifyDataSetChanged();
				pageNum = 1;
				getListData(pageNum);
			}

			@Override
			public void onLoadMore() {
				// No upper bound is checked; a page with no items simply adds no rows.
				pageNum += 1;
				getListData(pageNum);
			}
		});
		getListData(pageNum);

	}

	private RecommendedAdapter adapter;
	/**
	 * The handler is created while the activity is constructed, so it is bound to the main looper;
	 * adapter and list-view updates go through it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				list_newsinfo.setVisibility(View.VISIBLE);
				list_newsinfo.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				adapter.notifyDataSetChanged();
				list_newsinfo.stopRefresh();
				list_newsinfo.stopLoadMore();
			}
		}
	};

	@Override
	public void onClick(View v) {
	}

	/**
	 * 获取数据接口
	 */
	private void getListData(int pageNum) {
		String url = "";
		// Any type other than exactly "新闻资讯" selects the activity endpoint.
		if (intent.getStringExtra("type").equals("新闻资讯")) {
			// Any pageNum of 1 or below requests page=1; for example, pageNum 3 gives
			// "...app_news_list&page=3".
			if (pageNum > 1) {
				url = "http://portal.example/?m=app&c=app_news_data&a=app_news_list&page="
						+ pageNum;
			}else {
				url = "http://portal.example/?m=app&c=app_news_data&a=app_news_list&page=1";
			}
		}else {
			if (pageNum > 1) {
				url = "http://portal.example/?m=app&c=app_news_data&a=app_news_activity&page="
						+ pageNum;
			}else {
				url = "http://portal.example/?m=app&c=app_news_data&a=app_news_activity&page=1";
			}
		}
		OkHttpUtils.getInstance().Get(url, new OkHttpUtils.MyCallBack() {

			@Override
			public void onLoadingBefore(Request request) {
			}

			@Override
			public void onSuccess(Response response) {
				// This runs before parsing, so on a parse error the frame first completes loading
				// and then onFailure marks it failed.
				mLoadingFramelayout.completeLoading();
				try {
					String result = response.body().string();

					if (result != null) {
						JSONObject itemobj = new JSONObject(result);
						// A missing "data" key or item field throws and is caught below, which
						// offers the reload.
						JSONArray jsonArray = itemobj.getJSONArray("data");
						Log.e("1233pppppp", jsonArray.toString());
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);

							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("id", obj.getString("id"));
							map.put("desc", obj.getString("desc"));
							map.put("from", obj.getString("from"));
							map.put("thumb", "http://portal.example"
									+ obj.getString("thumb"));
							map.put("title", obj.getString("title"));
							map.put("date", obj.getString("date"));
							map.put("link", obj.getString("link"));
							list.add(map);
						}
						// The message is sent only after the whole page is added. If an item lacks
						// a field, the items already added from that page stay in list but no
						// notify message is sent.
						handler.sendEmptyMessage(1);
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
			public void onFailure(Request request, Exception e) {
				mLoadingFramelayout.loadingFailed();
				mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {

					@Override public void onReload() {
						mLoadingFramelayout.startLoading();
						list.clear();
						adapter.notifyDataSetChanged();
						// The qualified name is needed because getListData's parameter pageNum
						// shadows the field inside this callback.
						NewsInfoListActivity.this.pageNum = 1;
						getListData(NewsInfoListActivity.this.pageNum);//添加数据接口
					}
				});
			}
		});
	}

}
