/*
 * Shows a paged list of companies fetched from a remote endpoint inside a LoadingFramelayout that
 * wraps the activity layout. getListData requests one page, copies each JSON entry into the shared
 * list and sends message 1 (entries parsed) or 2 (non-200 code) to the handler, which finishes the
 * loading state and refreshes the XListView. Pull-to-refresh restarts from page 1 with an emptied
 * list, and load-more fetches the next page and appends to it. Request or parse failures switch
 * the frame to its failed state, and its reload action restarts from page 1.
 */
package com.quarevan.snowexpo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.adapter.DealerAdapter;
import com.quarevan.snowexpo.utils.OkHttpUtils;
import com.quarevan.snowexpo.utils.OkHttpUtils.MyCallBack;
import com.quarevan.snowexpo.view.LoadingFramelayout;
import com.quarevan.snowexpo.view.LoadingFramelayout.OnReloadListener;
import com.quarevan.snowexpo.view.XListView;
import com.quarevan.snowexpo.view.XListView.IXListViewListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealerListActivity extends Activity implements OnClickListener{
	
	private ImageView img_search;
	private TextView txt_title;
	private Intent intent;
	private String city;
	private TextView txt_notice;
	private String factory;
	/**
	 * Backing list shared with DealerAdapter, so adding or clearing maps here changes what the
	 * list view shows after notifyDataSetChanged.
	 */
	private List<LinkedHashMap<String, Object>> list;
	private XListView listView;
	private DealerAdapter adapter;
	/**
	 * Page most recently requested; refresh and reload reset it to 1, load-more increments it
	 * before fetching.
	 */
	private int pageNum=1;
	private LoadingFramelayout mLoadingFramelayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoadingFramelayout = new LoadingFramelayout(this, R.layout.activity_dealerlist);
		setContentView(mLoadingFramelayout);
		pageNum=1;
		initView();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
	private void initView() {
		txt_title = (TextView) findViewById(R.id.txt_title);
	
		txt_title.setText("企业展示");

		listView = (XListView) findViewById(R.id.list_dealer);
		listView.setPullLoadEnable(true);
		list=new ArrayList();
		adapter=new DealerAdapter(list, this, listView);
		listView.setAdapter(adapter);
		getListData(pageNum);
		listView.setXListViewListener(new IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// Clearing first keeps the refreshed page from being appended after the old rows.
				list.clear();
				adapter.notifyDataSetChanged();
				pageNum=1;
				getListData(pageNum);
			}
			
			@Override
			public void onLoadMore() {
				// The list is not cleared here, so the next page's rows are appended after the
				// ones already shown.
				pageNum++;
				getListData(pageNum);
			}
		});
		txt_notice = (TextView) findViewById(R.id.txt_notice);
	}
	
	private void getListData(int page) {
	
		String urlJSON;
		// Any page of 1 or less, including 0 or negatives, requests page 1; e.g. page 3 appends
		// "page=3".
		if (page>1) {
			urlJSON="http://api.expo-service.example/?m=app&c=app_company_data&a=app_company_list&page="
					+page;
		}else {
			
			urlJSON="http://api.expo-service.example/?m=app&c=app_company_data&a=app_company_list&page=1";
		}

		OkHttpUtils.getInstance().Get(urlJSON, new MyCallBack() {
			@Override
			public void onSuccess(Response response) {
				try {
					String resultJSON = response.body().string();
					JSONObject jsonObject = new JSONObject(resultJSON);
					String status = jsonObject.getString("code");
					// The code is compared as a string, so only the exact value "200" counts as
					// success; each element of "data" must carry all six keys or getString throws
					// and the failure path runs.
					if (status.equals("200")) {
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
							JSONObject dealerJson = jsonArray.getJSONObject(i);
							map.put("id", dealerJson.getString("id"));
							map.put("title", dealerJson.getString("title"));
							map.put("desc", dealerJson.getString("desc"));
							map.put("from", dealerJson.getString("from"));
							map.put("logo", dealerJson.getString("logo"));
							map.put("link", dealerJson.getString("link"));
							list.add(map);
						}
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
				} catch (IOException e) {
					e.printStackTrace();
					onFailure(response.request(), e);
				} catch (JSONException e) {
					onFailure(response.request(), e);
				}
			}
			
			@Override
			public void onLoadingBefore(Request request) {
			}
			
			@Override
			public void onFailure(Request request, Exception e) {
				// Puts the frame in its failed state and installs a reload action that empties the
				// list and starts again at page 1.
				mLoadingFramelayout.loadingFailed();
				mLoadingFramelayout.setOnReloadListener(new OnReloadListener() {
					
					@Override
					public void onReload() {
						list.clear();
						adapter.notifyDataSetChanged();
						pageNum=1;
						mLoadingFramelayout.startLoading();
						getListData(1);
					}
				});
			}
			
			@Override
			public void onError(Response response) {
				onFailure(response.request(), null);
			}
		});
	}
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mLoadingFramelayout.completeLoading();
				// After a successful but empty first page the list is hidden and a notice text is
				// shown in its place.
				if (list.size() == 0) {
					listView.setVisibility(View.GONE);
					txt_notice.setVisibility(View.VISIBLE);
					txt_notice.setText("暂无企业");
				} else {
					txt_notice.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// Transcript mode is turned off so appended pages do not force a scroll to the
					// bottom.
					listView.setTranscriptMode(XListView.TRANSCRIPT_MODE_DISABLED);
					adapter.notifyDataSetChanged();
					listView.stopRefresh();
					listView.stopLoadMore();
					
				}
				break;
			// A non-200 code is treated as no further data: the pull and load-more indicators are
			// stopped and a short toast is shown.
			case 2:
				mLoadingFramelayout.completeLoading();
				listView.stopRefresh();
				listView.stopLoadMore();
				Toast.makeText(DealerListActivity.this, "已无更多数据", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
