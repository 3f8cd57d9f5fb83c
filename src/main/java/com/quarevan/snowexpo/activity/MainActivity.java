/*
 * Builds a three-tab screen on FragmentTabHost: each tab gets a fragment class, an icon and a
 * label from parallel arrays matched by index, and the middle tab opens first. On every creation
 * it also starts PrivateDialogActivity unless the stored "isPrivate" preference is "0".
 */
package com.quarevan.snowexpo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.fragment.Fragment_main;
import com.quarevan.snowexpo.fragment.Fragment_session;
import com.quarevan.snowexpo.fragment.Fragment_set;
import com.quarevan.snowexpo.utils.SharedPreferencesUtils;

public class MainActivity extends BaseActivity {

	private FragmentTabHost fragmentTabHost;
	private LayoutInflater layoutInflater;
	// fragment数组
	private Class fragmentArray[] = { Fragment_session.class,Fragment_main.class, Fragment_set.class };
	// 存放图片的数组
	private int tabImageViewArray[] = { R.drawable.mainactivity_select_session, R.drawable.mainactivity_select_main,R.drawable.mainactivity_select_set };
	// Tab选项卡文字
	private String tabTextviewArray[] = { "分会场", "雪博会", "我的" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		// The default "" means the dialog shows whenever no "0" has been stored.
		if (!"0".equals(SharedPreferencesUtils.get(this, "isPrivate", ""))) {
			startActivity(new Intent(this, PrivateDialogActivity.class));
		}
	}

	/* 界面初始化 */
	public void initView() {
		// 引进生成View的工厂
		layoutInflater = LayoutInflater.from(this);
		// 引用组件
		fragmentTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
		// setup must come before addTab; tab content is placed in main_content_framelayout.
		fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.main_content_framelayout);
		// The loop runs over fragmentArray.length, so the icon and label arrays need at least that
		// many entries, in the same order.
		int fSize = fragmentArray.length;
		for (int i = 0; i < fSize; i++) {
			// 为每一个Tab按钮设置图标、文字和Fragment内容
			TabHost.TabSpec tabSpec = fragmentTabHost.newTabSpec(tabTextviewArray[i]).setIndicator(getTabItemView(i));
			// 将Tab按钮添加至Tab选项卡中
			fragmentTabHost.addTab(tabSpec, fragmentArray[i], null);

		}
		// Index 1 selects the Fragment_main tab labelled "雪博会".
		fragmentTabHost.setCurrentTab(1);
		// Only tab 0 gets a replacement listener, which selects its own index when tapped.
		for (int i = 0; i < 1; i++) {
			final int j = i;
			fragmentTabHost.getTabWidget().getChildTabViewAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragmentTabHost.setCurrentTab(j);
				}
			});
		}
	}

	/**
	 * 获取Tab按钮的View
	 *
	 * @param  index 选项卡下标
	 * @return 选项卡按钮的View
	 */
	@SuppressLint("InflateParams") private View getTabItemView(int index) {
		//加载布局
		View view = layoutInflater.inflate(R.layout.tab_item, null);
		//获取布局ImageView
		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
		//设置imageView图片
		imageView.setImageResource(tabImageViewArray[index]);
		//获取Textview
		TextView textView = (TextView) view.findViewById(R.id.foot_tab);
		//设置Textview文本
		textView.setText(tabTextviewArray[index]);
		// A color state list, so the label color follows the tab's selection state.
		textView.setTextColor(getResources().getColorStateList(R.drawable.main_nav_txt_color));
		//返回view
		return view;
	}
	
}
