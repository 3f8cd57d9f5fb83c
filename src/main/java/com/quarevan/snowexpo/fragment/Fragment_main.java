/*
 * Builds the home screen: a pull-to-refresh news list whose header holds an auto-rotating banner
 * pager with page dots and a grid of menu entries, each opening a web page or a list screen.
 * onCreateView inflates the layout once and calls getShowData. Its HTTP callback parses the JSON
 * into pagerList, functionList and newsList, then sends message 0 to handler. That message
 * rebuilds the pager and menu and refreshes the list; on the first success only, it also adds the
 * footer and pull-to-refresh handler. A pull calls firstLoading, which reruns the same request,
 * with isRefreash blocking overlapping refreshes. Banner rotation loops through runnable,
 * viewHandler, setCurView and onPageSelected, which posts runnable again.
 */
package com.quarevan.snowexpo.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.activity.DealerListActivity;
import com.quarevan.snowexpo.activity.NewsInfoListActivity;
import com.quarevan.snowexpo.activity.WebViewActivity;
import com.quarevan.snowexpo.adapter.ImageAdapter;
import com.quarevan.snowexpo.adapter.RecommendedAdapter;
import com.quarevan.snowexpo.refresh.LoadingFooter;
import com.quarevan.snowexpo.refresh.LoadingFooter.State;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import com.quarevan.snowexpo.utils.OkHttpUtils;
import com.quarevan.snowexpo.utils.ProgressBarUtils;
import com.quarevan.snowexpo.activity.ShowImage;
import com.quarevan.snowexpo.view.ChildViewPager;
import com.quarevan.snowexpo.view.FlowLayout;
import com.quarevan.snowexpo.view.LoadingFramelayout;
import com.quarevan.snowexpo.view.RoundImageView;
import com.quarevan.snowexpo.view.TextViewChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页的Fragment
 */
public class Fragment_main extends Fragment
{
	/**
	 * Delay in milliseconds between automatic banner page changes; both initViewPager and
	 * onPageSelected post runnable with it.
	 */
	private int autoChangeTime = 3000;// viewpager改变时间
	/**
	 * Screen width in pixels, read once in onCreateView; initViewPager sizes the banner's width
	 * and height from it.
	 */
	private int width;// 屏幕宽度
	private LoadingFramelayout mLoadingFramelayout;// loading父布局
	private FlowLayout layout_function;// 功能布局
	private TextView txt_more;// 右邊更多
	/**
	 * Filled from menu_top with flag, title, thumb and link keys; createFunction builds the menu
	 * from it, and the menu click handlers read it again when tapped.
	 */
	private List<LinkedHashMap<String, Object>> functionList;// 菜单集合
	private ListView listView;// 主列表
	private PtrClassicFrameLayout mPtrFrame;// 下拉刷新
	private LoadingFooter mLoadingFooter;// 尾部控件
	private RecommendedAdapter newsListAdapter;// 新闻List适配器
	/**
	 * Shared with newsListAdapter, so it is cleared and refilled in place rather than replaced;
	 * the adapter shows new rows only after notifyDataSetChanged in message 0.
	 */
	private List<HashMap<String, Object>> newsList;// 新闻List
	private View head_main;// 头部
	private RelativeLayout rl_title;// 头部
	private TextView txt_news_head;// 头部
	private ChildViewPager viewPager;// viewPager
	private List<RelativeLayout> viewlist;// 添加布局的集合
	private ImageAdapter viewPagerAdapter;// viewPager适配器
	private LinearLayout dotGroup;
	private ImageView dot;
	private ImageView[] dots;// 里面的小点
	/**
	 * Replaced by a fresh list on each getShowData call, so the pages built from the old list stay
	 * on screen until message 0 rebuilds them.
	 */
	private List<HashMap<String, Object>> pagerList;
	/**
	 * Set in firstLoading and cleared at the end of message 0; while true, a new pull is closed at
	 * once and the scroll listener skips its idle branch.
	 */
	private boolean isRefreash = false;// 是否正在刷新
	private int pageNum = 1;
	private ImageView img_title_left;
	private Intent intent;
	/**
	 * Receives message 0 from the request callback, so all view work for a finished load runs on
	 * the thread that created this handler rather than inside the HTTP callback.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				if (getActivity() == null)
				{
					break;// 界面已离开，不再创建视图
				}
				// The footer and pull handler are added on the first successful load only; a later
				// refresh finds mLoadingFooter already set and skips this.
				if (mLoadingFooter == null)
				{
					initRefresh();
				}
				mLoadingFramelayout.completeLoading();
				rl_title.setVisibility(View.VISIBLE);
				head_main.setVisibility(View.VISIBLE);
				// Rebuilding the pager here picks up the new pagerList, and it also replaces
				// runnable and posts it again.
				initViewPager();
				// 创建菜单
				createFunction();
				newsListAdapter.notifyDataSetChanged();
				mLoadingFooter.setState(State.Idle);
				isRefreash = false;
				ProgressBarUtils.cancel();
				break;

			default:
				break;
			}
		};
	};
	private Handler mHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The root view is built and its data requested once per fragment instance; when the
		// fragment's view is recreated, the same layout and data are reused and no new request is
		// sent.
		if (mLoadingFramelayout == null)
		{
			mLoadingFramelayout = new LoadingFramelayout(getActivity(),
					R.layout.fragment_main);
			mHandler = new Handler();
			// 计算屏幕宽度
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			width = dm.widthPixels;
			initView(mLoadingFramelayout);
			getShowData();
		}
		// A view can have only one parent, so the cached root is detached from the container it
		// was last added to before it is returned again.
		ViewGroup parent = (ViewGroup) mLoadingFramelayout.getParent();
		if (parent != null)
		{
			parent.removeView(mLoadingFramelayout);
		}
		return mLoadingFramelayout;
	}

	/**
	 * 初始化ListView
	 * 
	 * @param view
	 */
	private void initView(View view)
	{
		// 头部控件id
		head_main = LayoutInflater.from(getActivity()).inflate(
				R.layout.head_main, null);
		// 功能布局
		layout_function = (FlowLayout) head_main
				.findViewById(R.id.layout_function);
		functionList = new ArrayList<LinkedHashMap<String, Object>>();
		txt_more = (TextView) head_main.findViewById(R.id.txt_more);
		// 点击右側更多
		txt_more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent = new Intent(getActivity(), NewsInfoListActivity.class);
				intent.putExtra("type", "新闻资讯");
				startActivity(intent);;
			}
		});
		rl_title = (RelativeLayout) view.findViewById(R.id.rl_title);
		img_title_left = (ImageView) view.findViewById(R.id.img_title_left);
		// ListView控件
		mPtrFrame = (PtrClassicFrameLayout) view
				.findViewById(R.id.rotate_header_list_view_frame);
		listView = (ListView) view.findViewById(R.id.list_newcar);
		// The header becomes row 0 of the list and shifts every news row's position by one; it is
		// added before setAdapter, which older Android releases require.
		listView.addHeaderView(head_main);
		// 新闻资讯集合
		newsList = new ArrayList<HashMap<String, Object>>();
		// The adapter holds the newsList reference that getShowData later fills.
		newsListAdapter = new RecommendedAdapter(getActivity(), newsList);
		listView.setAdapter(newsListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position here counts the header row, so the index into newsList is taken from id
				// instead. The header and footer rows have no item.
				if (id < 0 || id >= newsList.size())
				{
					return;
				}
				// The item's link is appended straight to the site host, and its thumb, id and
				// title are passed on so the web view can share the article.
				String clickurl = "http://www.expo-portal.example"+newsList.get((int) id).get(
						"link").toString();
				String img_url = newsList.get((int) id).get(
						"thumb").toString();
				String id_news = newsList.get((int) id).get(
						"id").toString();
				String share_title = newsList.get((int) id).get(
						"title").toString();
				intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("id", id_news);
				intent.putExtra("url", clickurl);
				intent.putExtra("title", "新闻详情");
				intent.putExtra("sharetitle", share_title);
				intent.putExtra("img_url", img_url);
				startActivity(intent);
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void getShowData()
	{
		// A new pagerList is made before each request, so banner entries from an earlier load are
		// dropped even if this request fails.
		pagerList = new ArrayList<HashMap<String, Object>>();
		// Sends one GET for all home data. On success, focus_list, menu_top and news_list fill
		// pagerList, functionList and newsList in that order, and only then is message 0 sent.
		OkHttpUtils.getInstance().Get("http://www.expo-portal.example/?m=app&c=app_zhanetong_index&a=app_index_data", new OkHttpUtils.MyCallBack() {
			
			@Override
			public void onSuccess(Response response)
			{
				try
				{
					// Any missing key or malformed JSON throws and is caught below, which offers
					// the reload instead of message 0.
					String json = response.body().string();
					if (json != null)
					{
						JSONObject jsonObj = new JSONObject(json)
								.getJSONObject("data");
						// 客户端广告滚动图
						JSONArray pagerArray = jsonObj
								.getJSONArray("focus_list");
						for (int i = 0; i < pagerArray.length(); i++)
						{
							HashMap<String, Object> map = new HashMap<String, Object>();
							JSONObject object = pagerArray.getJSONObject(i);
							map.put("id", object.getString("id"));
							// Banner thumbs are joined to the host with a slash, while news thumbs
							// below are joined without one.
							map.put("thumb", "http://www.expo-portal.example/"+object.getString("thumb"));
							map.put("link", object.getString("link"));
							map.put("title", object.getString("title"));
							map.put("click", object.getString("click"));
							pagerList.add(map);
						}
						// 菜单栏
						JSONArray menu_top = jsonObj.getJSONArray("menu_top");
						// Cleared only after menu_top has been read, so a response missing that
						// key throws first and leaves the old menu entries in place.
						functionList.clear();
						for (int i = 0; i < menu_top.length(); i++)
						{
							LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
							JSONObject object = menu_top.getJSONObject(i);
							map.put("flag", object.getString("flag"));
							map.put("title", object.getString("title"));
							map.put("thumb",object.getString("thumb"));
							map.put("link", object.getString("link"));
							functionList.add(map);
						}
						// 资讯列表
						JSONArray news_list = jsonObj.getJSONArray("news_list");
						// Cleared only after news_list has been read, so a missing key keeps the
						// old rows.
						newsList.clear();
						for (int j = 0; j < news_list.length(); j++)
						{
							JSONObject object = news_list.getJSONObject(j);
							HashMap<String, Object> newsMap = new HashMap<String, Object>();
							newsMap.put("id", object.getString("id"));
							newsMap.put("desc", object.getString("desc"));
							newsMap.put("from", object.getString("from"));
							newsMap.put("thumb",
									"http://www.expo-portal.example"
											+ object.getString("thumb"));
							newsMap.put("title", object.getString("title"));
							newsMap.put("date", object.getString("date"));
							newsMap.put("link", object.getString("link"));
							newsList.add(newsMap);
						}
						// A parse failure before this line skips message 0, though any list filled
						// before the failure keeps its new contents.
						handler.sendEmptyMessage(0);
					}

				} catch (Exception e)
				{
					e.printStackTrace();
					// Parse errors take the failure path, which shows the reload prompt.
					onFailure(response.request(), e);
				}
				
			}
			
			@Override
			public void onLoadingBefore(Request request) {
				
			}
			
			@Override
			public void onFailure(Request request, Exception e) {
				// Puts the loading layout in its failed state and sets a reload action that
				// restarts the loading display and repeats the whole request.
				mLoadingFramelayout.loadingFailed();
				mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {
					
					@Override
					public void onReload() {
						mLoadingFramelayout.startLoading();
						getShowData();
					}
				});
			}
			
			@Override
			public void onError(Response response) {
				// A non-success response takes the same failure path, passing null as the
				// exception.
				onFailure(response.request(), null);
			}
		});
	}

	/**
	 * 初始ViewPager
	 */
	private void initViewPager()
	{
		// The pager lives in the list header, not in the fragment layout.
		viewPager = (ChildViewPager) head_main.findViewById(R.id.viewpager);
		// 设置大小
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
		params.width = width;
		// The banner keeps a 141:82 width-to-height ratio; for a width of 1080, the height is 1080
		// * 82 / 141 = 628 after integer division.
		params.height = width * 82 / 141;
		// 设置焦点
		viewPager.setFocusable(true);
		viewPager.setFocusableInTouchMode(true);
		viewPager.requestFocus();
		viewlist = new ArrayList<RelativeLayout>();
		// One page per banner entry; each page's image loads asynchronously, and its view's tag
		// holds the entry id.
		for (int i = 0; i < pagerList.size(); i++)
		{
			RelativeLayout view = (RelativeLayout) LayoutInflater.from(
					getActivity()).inflate(R.layout.item_viewpager, null);
			final RoundImageView imageView = (RoundImageView) view
					.findViewById(R.id.img_viewpager);
			Glide.with(getActivity())
					.load(pagerList.get(i).get("thumb").toString()).asBitmap()
					.into(new SimpleTarget<Bitmap>() {

						@Override
						public void onResourceReady(Bitmap bitmap,
								GlideAnimation<? super Bitmap> arg1) {
						
							// Each dimension is divided by itself, so both scales are 1 and the
							// view's layout size becomes the bitmap's own pixel size.
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							float sx = width / bitmap.getWidth();
							float sy = height / bitmap.getHeight();
							int width2 = (int) (bitmap.getWidth() * sx);
							int height2 = (int) (bitmap.getHeight() * sy);
							ViewGroup.LayoutParams params = imageView.getLayoutParams();
							params.width = width2;
							params.height = height2;
							imageView.setLayoutParams(params);
							imageView.setImageBitmap(bitmap);
						}
					});
			imageView.setTag((pagerList.get(i).get("id").toString()));
			viewlist.add(view);
		}
		viewPagerAdapter = new ImageAdapter(viewlist);
		viewPager.setAdapter(viewPagerAdapter);
		// 点击事件
		viewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {

			@Override
			public void onSingleTouch()
			{
				// While a reload is under way the old pages are still shown.
				if (viewPager.getCurrentItem() >= pagerList.size())
				{
					return;
				}
				String fileUrl = pagerList.get(viewPager.getCurrentItem())
						.get("link").toString();
				String img_url = pagerList.get(viewPager.getCurrentItem())
						.get("thumb").toString();
				String id_news = pagerList.get(viewPager.getCurrentItem())
						.get("id").toString();
				String share_title = pagerList.get(viewPager.getCurrentItem())
						.get("title").toString();
				if (pagerList.get(viewPager.getCurrentItem())
						.get("click").toString().equals("true"))
				{
					intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra("title", "新闻详情");
					intent.putExtra("url", fileUrl);
					intent.putExtra("img_url", img_url);
					if (id_news != null && !id_news.equals(""))
					{
						intent.putExtra("id", id_news);
					}
					intent.putExtra("sharetitle", share_title);
					startActivity(intent);
				}
					
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// 改变点的颜色
				setCurDot(position);
				// Removing the pending runnable before reposting means a swipe or dot tap restarts
				// the full delay, so an earlier timer cannot change the page early.
				viewHandler.removeCallbacks(runnable);
				viewHandler.postDelayed(runnable,
						autoChangeTime);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{

			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{

			}
		});
		dotGroup = (LinearLayout) head_main.findViewById(R.id.dotGroup);
		// Old dots are removed because this runs on every successful load.
		dotGroup.removeAllViews();
		// Each dot is 8 by 8 with a margin of 5 on every side, with all values passed through
		// ShowImage.DensityUtil.dip2px.
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				ShowImage.DensityUtil.dip2px(getActivity(), 8),
				ShowImage.DensityUtil.dip2px(getActivity(), 8));
		mParams.setMargins(ShowImage.DensityUtil.dip2px(getActivity(), 5),
				ShowImage.DensityUtil.dip2px(getActivity(), 5),
				ShowImage.DensityUtil.dip2px(getActivity(), 5),
				ShowImage.DensityUtil.dip2px(getActivity(), 5));
		// 动态添加点
		dots = new ImageView[viewPagerAdapter.getCount()];
		for (int i = 0; i < viewPagerAdapter.getCount(); i++)
		{
			// 动态添加点
			dot = new ImageView(getActivity());
			dot.setLayoutParams(mParams);
			dots[i] = dot;
			// The tag holds the dot's page index, so the click handler knows which page to show.
			dots[i].setTag(i);
			dots[i].setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					int position = (Integer) v.getTag();
					setCurView(position);
				}
			});

			// The first dot starts highlighted to match page 0.
			if (i == 0)
			{
				dots[i].setBackgroundResource(R.drawable.point_white);
			} else
			{
				dots[i].setBackgroundResource(R.drawable.point);
			}
			dotGroup.addView(dots[i]);
		}

		// Picks the next page and wraps to 0 past the last. With 3 pages, from page 2 the index
		// becomes 3, which is not below 3, so 0 is sent as the message's what.
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				int index = viewPager.getCurrentItem() + 1;
				if (index >= viewPagerAdapter.getCount())
				{
					index = 0;
				}
				// 发消息
				viewHandler.sendEmptyMessage(index);
			}
		};
		// Starts the cycle: runnable sends a message, viewHandler calls setCurView, the page
		// change fires onPageSelected, and that posts runnable again.
		viewHandler.postDelayed(runnable, autoChangeTime);
	}

	/**
	 * 改变点的颜色
	 * 
	 * @param positon
	 */
	private void setCurDot(int positon)
	{
		// Highlights only the dot at positon and resets every other one; dots must match the
		// current page count.
		for (int i = 0; i < dots.length; i++)
		{
			if (positon == i)
			{
				dots[i].setBackgroundResource(R.drawable.point_white);
			} else
			{
				dots[i].setBackgroundResource(R.drawable.point);
			}
		}
	}

	private Runnable runnable;

	@Override
	public void onDestroy()
	{
		// Drops the pending rotation runnable and any queued page messages, so no page change runs
		// after the fragment is destroyed.
		viewHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 处理Handler
	 */
	@SuppressLint("HandlerLeak")
	private final Handler viewHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			setCurView(msg.what);
		}
	};

	/**
	 * 切换图片
	 * 
	 * @param position
	 */
	private void setCurView(int position)
	{
		// A negative position wraps to the last page.
		if (position < 0)
		{
			position = viewPagerAdapter.getCount() - 1;
		}
		if (position > viewPagerAdapter.getCount())
		{
			position = 0;
		}
		viewPager.setCurrentItem(position);
	}

	/**
	 * 初始化下拉刷新
	 */
	private void initRefresh()
	{
		// 在ListView初始化一个底部Footer
		mLoadingFooter = new LoadingFooter(getActivity());
		// 把这个Footer添加到ListView的Footer
		listView.addFooterView(mLoadingFooter.getView());
		// 设置状态为空闲状态
		mLoadingFooter.setState(State.Idle);
		// A pull starts a reload only when none is running; otherwise the header closes at once.
		mPtrFrame.setPtrHandler(new PtrHandler()
		{
			@Override
			public void onRefreshBegin(PtrFrameLayout frame)
			{
				if (!isRefreash)
				{
					firstLoading();
				} else
				{
					mPtrFrame.refreshComplete();
				}
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header)
			{
				// The pull is allowed only when PtrDefaultHandler finds the list content can be
				// pulled down.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});
		// 滑动监听
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			// Set by onScroll: the index just past the last visible row, and the total row count
			// including header and footer.
			int lastIndex = 0;
			int totalItemCount = 0;

			// 设置滑动停止的动作
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (!isRefreash
						&& mLoadingFooter.getState() == State.Idle)
				{
					if (lastIndex >= totalItemCount && totalItemCount != 0)
					{
						newsListAdapter.getCount();
					}
				} else if (mLoadingFooter.getState() == State.InvalidateNet
						&& !mLoadingFooter.getView().isShown())
				{
					// A footer left in the InvalidateNet state returns to Idle once it has
					// scrolled out of view.
					mLoadingFooter.setState(State.Idle);
				}
			}

			// Call this method when the user performs a scroll on this view.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				lastIndex = firstVisibleItem + visibleItemCount;
				this.totalItemCount = totalItemCount;
			}
		});
	}

	/**
	 * 刷新
	 */
	private void firstLoading()
	{
		// 刷新
		isRefreash = true;
		mLoadingFooter.setState(State.Idle);
		getShowData();
		// The pull header closes right after the request starts, not when it finishes; isRefreash
		// stays true until message 0.
		mPtrFrame.refreshComplete();
	}

	/**
	 * 创建功能菜单
	 */
	private void createFunction()
	{
		// Rebuilt on each successful load; TextViewChannel.createHotView makes each entry's view
		// from its full thumb URL and title.
		layout_function.removeAllViews();
		for (int i = 0; i < functionList.size(); i++)
		{
			String text = functionList.get(i).get("title").toString();
			String fileUrl = "http://www.expo-portal.example/"
					+ functionList.get(i).get("link").toString();
			String img_url = "http://www.expo-portal.example/"
					+ functionList.get(i).get("thumb").toString();
			View view = TextViewChannel.createHotView(getActivity(),img_url, text);
			view.setTag(i);
			view.setClickable(true);
			layout_function.addView(view);
			// The listener captures this entry's title and full link URL.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The shared image is always the first entry's raw thumb value, without the
					// host prefix, whichever entry was clicked.
					String share_img_url = functionList.get(0).get("thumb").toString();
					// Entries are matched by exact title. Each web entry opens WebViewActivity
					// with an empty id and its title as both screen and share title, and a title
					// matching no branch does nothing.
					if (text.equals("历届回顾"))
					{
						intent = new Intent(getActivity(),WebViewActivity.class);
						intent.putExtra("id", "");
						intent.putExtra("img_url", share_img_url);
						intent.putExtra("url",fileUrl);
						intent.putExtra("title", text);
						intent.putExtra("sharetitle", text);
						startActivity(intent);
					} else if (text.equals("观众登记"))
					{
						intent = new Intent(getActivity(),WebViewActivity.class);
						intent.putExtra("id", "");
						intent.putExtra("img_url", share_img_url);
						intent.putExtra("url",fileUrl);
						intent.putExtra("title", text);
						intent.putExtra("sharetitle", text);
						startActivity(intent);
					}else if (text.equals("展馆布局"))
					{
						intent = new Intent(getActivity(),WebViewActivity.class);
						intent.putExtra("id", "");
						intent.putExtra("img_url", share_img_url);
						intent.putExtra("url",fileUrl);
						intent.putExtra("title", text);
						intent.putExtra("sharetitle", text);
						startActivity(intent);
					}else if (text.equals("会议论坛"))
					{
						intent = new Intent(getActivity(),WebViewActivity.class);
						intent.putExtra("id", "");
						intent.putExtra("img_url", share_img_url);
						intent.putExtra("url",fileUrl);
						intent.putExtra("title", text);
						intent.putExtra("sharetitle", text);
						startActivity(intent);
					}else if (text.equals("本届概况"))
					{
						intent = new Intent(getActivity(),WebViewActivity.class);
						intent.putExtra("id", "");
						intent.putExtra("img_url", share_img_url);
						intent.putExtra("url",fileUrl);
						intent.putExtra("title", text);
						intent.putExtra("sharetitle", text);
						startActivity(intent);
					}else if (text.equals("企业展示"))
					{
						// This entry opens the dealer list with no extras.
						intent = new Intent(getActivity(),DealerListActivity.class);
						startActivity(intent);
					}else if (text.equals("服务指南"))
					{
						intent = new Intent(getActivity(),WebViewActivity.class);
						intent.putExtra("id", "");
						intent.putExtra("img_url", share_img_url);
						intent.putExtra("url",fileUrl);
						intent.putExtra("title", text);
						intent.putExtra("sharetitle", text);
						startActivity(intent);
					}else if (text.equals("特色活动"))
					{
						intent = new Intent(getActivity(),WebViewActivity.class);
						intent.putExtra("id", "");
						intent.putExtra("img_url", share_img_url);
						intent.putExtra("url",fileUrl);
						intent.putExtra("title", text);
						intent.putExtra("sharetitle", text);
						startActivity(intent);
					}else if (text.equals("联系我们"))
					{
						intent = new Intent(getActivity(),WebViewActivity.class);
						intent.putExtra("id", "");
						intent.putExtra("img_url", share_img_url);
						intent.putExtra("url",fileUrl);
						intent.putExtra("title", text);
						intent.putExtra("sharetitle", text);
						startActivity(intent);
					}
				}
			});
		}
	}
}
