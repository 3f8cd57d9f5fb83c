/*
 * Builds the session tab: a pull-to-refresh list whose header holds an auto-advancing banner pager
 * with dots and a block of activity tiles, above a list of news rows. getShowData sends one GET
 * and parses focus_list, activity_list and news_list into the shared lists. On success it sends
 * message 0 to handler, which builds the header views from those lists; a failure switches the
 * loading frame to its reload state instead. The first successful load also installs the footer
 * and the pull handler, whose pull calls firstLoading and so getShowData again. Banner
 * auto-advance is a loop of runnable, viewHandler and the page-change listener, each step
 * scheduling the next.
 */
package com.quarevan.snowexpo.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.activity.ActivityListActivity;
import com.quarevan.snowexpo.activity.NewsInfoListActivity;
import com.quarevan.snowexpo.activity.WebViewActivity;
import com.quarevan.snowexpo.adapter.ImageAdapter;
import com.quarevan.snowexpo.adapter.RecommendedAdapter;
import com.quarevan.snowexpo.refresh.LoadingFooter;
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
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session tab (分会场): banner pager, activity tiles and a news list, all filled from one request
 * and refreshed by pulling down.
 */
public class Fragment_session extends Fragment {
	//首页适配器
	private RecommendedAdapter newsListAdapter;
	/**
	 * Header and footer rows sit in this list alongside the news rows, so its click ids are
	 * checked against newsList before use.
	 */
	private ListView listView;
	//轮播部分的适配器
	private ImageAdapter viewPagerAdapter;
	//小圆点
	private ImageView dot;
	private RelativeLayout rl_title;
	private ImageView img_title_left;
	private View head_session;
	private TextView txt_more;
	//活动
	private TextView txt_activity_more;
	private FlowLayout layout_activity;
	//屏幕宽度
	private int width;
	private View view_line;
	private View view_line1;
	//加载布局
	private LoadingFramelayout mLoadingFramelayout;
	private PtrClassicFrameLayout mPtrFrame; 
	private LoadingFooter mLoadingFooter;
	private Intent intent;
	private ChildViewPager viewPager;
	/**
	 * Posted on viewHandler to advance the banner; it is rebuilt on each initViewPager call so it
	 * reads the current adapter's count.
	 */
	private Runnable runnable;
	//轮播数据、首页的文章列表数据,其他界面的数据
	private List<RelativeLayout> viewlist;
	/**
	 * Banner entries with keys id, thumb, link, title and click; getShowData replaces the whole
	 * list at the start of each request.
	 */
	private List<HashMap<String, Object>> pagerList;
	private List<HashMap<String, Object>> newsList;
	/**
	 * Activity tiles as string maps; refilled only when the response code is "200", otherwise the
	 * previous tiles stay.
	 */
	private List<HashMap<String, String>> activityList;
	//存放小圆点的集合
	private ImageView[] dots;
	/**
	 * Delay in milliseconds before the banner moves on, measured again from each page change.
	 */
	private int autoChangeTime=3000;
	/**
	 * True from the start of a pull refresh until message 0 arrives; while set, further pulls
	 * close at once without a new request.
	 */
	private boolean isRefreash=false;
    //存放小点的布局
	private LinearLayout dotGroup;
	/**
	 * Receives message 0 once getShowData has filled the lists and does all view building from
	 * them.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			if (msg.what == 0 && getActivity() != null)
			{
				// The footer doubles as a flag: it is null only before the first successful load,
				// so the footer and pull handler are installed exactly once.
				if (mLoadingFooter == null)
				{
					initRefresh();
				}
				mLoadingFramelayout.completeLoading();//加载完成
				rl_title.setVisibility(View.VISIBLE);
				head_session.setVisibility(View.VISIBLE);
				// Both header sections are rebuilt from scratch, replacing the views made by any
				// earlier load.
				initViewPager();
				initActivity();
				mLoadingFooter.setState(LoadingFooter.State.Idle);
				isRefreash=false;
                ProgressBarUtils.cancel();
			}
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout and the first request are made only on the first call; later calls reuse the
		// same view tree and data.
		if (null == mLoadingFramelayout) {
			mLoadingFramelayout = new LoadingFramelayout(
					getActivity(), R.layout.fragment_session);
		    //获取屏幕宽度
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			width = dm.widthPixels;
			initView(mLoadingFramelayout);//初始化UI
			getShowData();//获取数据
		}
		 // A reused view may still be attached to the container from an earlier call; a view can
		 // have only one parent, so it is detached before being returned.
		 ViewGroup parent = (ViewGroup)mLoadingFramelayout.getParent();  
	       //判断是否已有父容器  
	       if(parent!=null){  
	           //将该View从原有的父容器中移除  
	    	   parent.removeView(mLoadingFramelayout);  
	           }  
		return mLoadingFramelayout;
	}
	private void initView(View view)
	{   	
		// Inflated without a parent because it is added to the list as a header below rather than
		// to a container.
		head_session=LayoutInflater.from(getActivity()).inflate(R.layout.head_session, null);

		layout_activity=(FlowLayout)head_session.findViewById(R.id.layout_activity);
		activityList=new ArrayList<>();
		txt_activity_more=(TextView)head_session.findViewById(R.id.txt_activity_more);
		txt_activity_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				intent=new Intent(getActivity(), ActivityListActivity.class);
				startActivity(intent);
			}
		});
		txt_more=(TextView)head_session.findViewById(R.id.txt_more);
		txt_more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent=new Intent(getActivity(), NewsInfoListActivity.class);
				intent.putExtra("type", "活动资讯");
				startActivity(intent);
			}
		});
		rl_title=(RelativeLayout)view.findViewById(R.id.rl_title);
		img_title_left=(ImageView)view.findViewById(R.id.img_title_left);
		mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.rotate_header_list_view_frame);
		listView=(ListView)view.findViewById(R.id.list_newcar);
		//添加头布局
		listView.addHeaderView(head_session);
		newsList=new ArrayList<>();
		newsListAdapter=new RecommendedAdapter(getActivity(),newsList);
		listView.setAdapter(newsListAdapter);
		// The row id is used as the index into newsList, so ids of header and footer rows, or any
		// id outside the list, are ignored.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				//头布局和底部布局没有对应的数据
				if(id<0||id>=newsList.size())
				{
					return;
				}
				// News links are relative paths, so the host is prefixed here; banner links are
				// used as received and activity links are prefixed while parsing.
				String url="http://portal.example"+newsList.get((int)id).get("link").toString();
				String img_url=newsList.get((int)id).get("thumb").toString();
				String Newsid=newsList.get((int)id).get("id").toString();
				String sharetitle=newsList.get((int)id).get("title").toString();
				intent=new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("id", Newsid);
				intent.putExtra("url", url);
				intent.putExtra("title", "新闻详情");
				intent.putExtra("sharetitle", sharetitle);
				intent.putExtra("img_url", img_url);
				startActivity(intent);
			}
		});
	}
	private void getShowData()
	{
		//首页轮播图
		pagerList=new ArrayList<HashMap<String,Object>>();
		OkHttpUtils.getInstance().Get("http://portal.example/?m=app&c=app_activity_index&a=app_index_data",new OkHttpUtils.MyCallBack() {
					@Override
					public void onSuccess(Response response) {
						// Any missing key or malformed body throws into the catch below, which
						// offers the reload instead of message 0.
						try{
							// The body can be read only once; every later step works on this
							// string.
							String jsonvalue=response.body().string();
							if(jsonvalue==null)
							{							
							}else
							{
								JSONObject topData = new JSONObject(jsonvalue);
								JSONObject jsonObject=topData.getJSONObject("data");
								JSONArray jsonArray=jsonObject.getJSONArray("focus_list");
								// Banner items are parsed before the code field is checked, so
								// they are taken whatever the code is.
								for(int i=0;i<jsonArray.length();i++)
								{
									HashMap<String, Object>map=new HashMap<String, Object>();
									JSONObject item=jsonArray.getJSONObject(i);
									map.put("id", item.getString("id"));
									map.put("thumb", "http://portal.example/"+item.getString("thumb"));
									map.put("link", item.getString("link"));
									map.put("title", item.getString("title"));
									map.put("click", item.getString("click"));
									pagerList.add(map);
								}
								// Only activity_list depends on a "200" code; news_list below is
								// parsed either way.
								String code=topData.getString("code");
								if(!TextUtils.isEmpty(code))
								{
									if("200".equals(code))
									{
										jsonArray=jsonObject.getJSONArray("activity_list");
										activityList.clear();
										for(int i=0;i<jsonArray.length();i++)
										{
											HashMap<String, String>map = new HashMap<>();
											JSONObject item=jsonArray.getJSONObject(i);
											map.put("thumb", "http://portal.example"+item.getString("thumb"));
											map.put("link", "http://portal.example"+item.getString("link"));
											Log.e("1233222","http://portal.example"+item.getString("link"));
											map.put("id",item.getString("id"));
											map.put("title", item.getString("title"));
											activityList.add(map);
										}
									}
								}
								jsonArray=jsonObject.getJSONArray("news_list");
								// Cleared only after the earlier arrays parsed, so a failure
								// before this point leaves the old news rows in place.
								newsList.clear();
								for(int i=0;i<jsonArray.length();i++)
								{
									HashMap<String, Object>map=new HashMap<>();
									JSONObject item=jsonArray.getJSONObject(i);
									map.put("id", item.getString("id"));
									map.put("desc", item.getString("desc"));
									map.put("from", item.getString("from"));
									map.put("thumb", "http://portal.example"+item.getString("thumb"));
									map.put("title", item.getString("title"));
									map.put("date", item.getString("date"));
									map.put("link", item.getString("link"));
									newsList.add(map);
								}
								// View building happens in handler; this callback only fills the
								// lists.
								handler.sendEmptyMessage(0);
							}
						}catch(Exception e)
						{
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

					@Override
					public void onFailure(Request request, Exception e) 
					{
						// Shows the failed state, and the reload listener restarts the loading
						// animation and repeats the whole request.
						mLoadingFramelayout.loadingFailed();
						mLoadingFramelayout.setOnReloadListener(new LoadingFramelayout.OnReloadListener() 
						{
						@Override
						public void onReload() 
						{
							mLoadingFramelayout.startLoading();
							getShowData();
						}
					});
						
					}
				});	
		
	}
	//轮播
	private void initViewPager()
	{
		viewPager=(ChildViewPager)head_session.findViewById(R.id.viewpager);
		//调整轮播图的大小
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) viewPager.getLayoutParams();
		params.width=width;
		// Keeps a 141:82 aspect ratio with integer division; a 1080-pixel width gives 1080*82/141
		// = 628 pixels of height.
		params.height=width*82/141;;
		viewPager.setFocusable(true);
		viewPager.setFocusableInTouchMode(true);
		viewPager.requestFocus();	
		
		viewlist=new ArrayList<>();
	
			// One page per banner entry; the entry's id is kept as the image's tag.
			for(int i=0;i<pagerList.size();i++)
			{
				RelativeLayout view=(RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_viewpager, null);
				RoundImageView image_vp=(RoundImageView) view.findViewById(R.id.img_viewpager);
                String url=pagerList.get(i).get("thumb").toString();
  		     	//加载图片
                Glide.with(getActivity()).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE)
      		       .placeholder(R.drawable.default_pic_banner).diskCacheStrategy(DiskCacheStrategy.ALL)
      		       .into(image_vp);
  				image_vp.setTag(pagerList.get(i).get("id").toString());
                viewlist.add(view);
			}

		    viewPagerAdapter=new ImageAdapter(viewlist);
		    viewPager.setAdapter(viewPagerAdapter);
		    viewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
				@Override
				public void onSingleTouch() 
				{
					// While a reload is under way the old pages are still shown.
					if(viewPager.getCurrentItem()>=pagerList.size())
					{
						return;
					}
					String url=pagerList.get(viewPager.getCurrentItem()).get("link").toString();
					String img_url=pagerList.get(viewPager.getCurrentItem()).get("thumb").toString();
					String id=pagerList.get(viewPager.getCurrentItem()).get("id").toString();
					String sharetitle=pagerList.get(viewPager.getCurrentItem()).get("title").toString();
					if(pagerList.get(viewPager.getCurrentItem()).get("click").toString().equals("true"))
					{
						intent=new Intent(getActivity(), WebViewActivity.class);
						intent.putExtra("title", "新闻详情");
						intent.putExtra("url", url);
						intent.putExtra("img_url", img_url);
						if(null!=id&&!id.equals(""))
						{
						   intent.putExtra("id", id);
						}
						intent.putExtra("sharetitle", sharetitle);
						startActivity(intent);				
					}
				}
			});
		    
		    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) 
				{
					// Each page change, automatic or by hand, resets the timer, so the next
					// automatic move comes autoChangeTime after the latest one.
					setCurDot(position);
					//重新开始自动切换计时
					viewHandler.removeCallbacks(runnable);
					viewHandler.postDelayed(runnable, autoChangeTime);

				}				
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {	
					
				}
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			});
		    
		    //把点加入到viewgroup
		    dotGroup=(LinearLayout)head_session.findViewById(R.id.dotGroup);
		    dotGroup.removeAllViews();
		    // Each dot is 8dp square with a 5dp margin on every side, converted to pixels for this
		    // screen.
		    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ShowImage.DensityUtil.dip2px(getActivity(), 8), ShowImage.DensityUtil.dip2px(getActivity(), 8));
		    lp.setMargins(ShowImage.DensityUtil.dip2px(getActivity(), 5), ShowImage.DensityUtil.dip2px(getActivity(), 5), ShowImage.DensityUtil.dip2px(getActivity(), 5), ShowImage.DensityUtil.dip2px(getActivity(), 5));
		    dots=new ImageView[viewPagerAdapter.getCount()];
		    for(int i=0;i<viewPagerAdapter.getCount();i++)
		    {
		    	//小点也需要是有大小的
		    	dot=new ImageView(getActivity());
		    	dot.setLayoutParams(lp);
		    	dots[i]=dot;
		    	// The index stored as the tag is what the click listener reads to jump to that
		    	// page.
		    	dots[i].setTag(i);
		    	dots[i].setOnClickListener(new View.OnClickListener() 
		    	{  //点击小点按钮改变切换图片
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();  
						setCurView(position);  
					}
				});	    	
		    	if(i==0)
		    	{
		    		//默认选中第一个点
		    		dots[i].setBackgroundResource(R.drawable.point_white);
		    	}
		    	else
		    	{
		    		dots[i].setBackgroundResource(R.drawable.point);
		    	}
		    	dotGroup.addView(dots[i]);
		    }
		    //轮播的过程，自动触发   
		    runnable = new Runnable() 
		    {  
		    	@Override  
		    	public void run() 
		    	{  
		    		// Wraps to the first page after the last: with 3 pages and page 2 showing, 2+1
		    		// >= 3 gives 0.
		    		int pos = (viewPager.getCurrentItem()+1)>=viewPagerAdapter.getCount()?0:viewPager.getCurrentItem()+1;
		    		// The target page travels as the message's what value, which viewHandler
		    		// passes to setCurView.
		    		viewHandler.sendEmptyMessage(pos);  
		    	}  
		    } ;
		    viewHandler.postDelayed(runnable, autoChangeTime);
		
	    }
    
  //处理当前圆点的方法  
    private void setCurDot(int positon){  
    	
        // Exactly one dot gets the white drawable; all others get the plain one.
        for(int i=0;i<dots.length;i++)
        {  
            if(positon==i)
            {  
                 dots[i].setBackgroundResource(R.drawable.point_white);  
            }else{  
                 dots[i].setBackgroundResource(R.drawable.point);  
            }  
        }  
    }  
    
	@Override
	public void onDestroy()
	{
		// Drops the pending advance and its messages so the banner loop stops with the fragment.
		viewHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

    @SuppressLint("HandlerLeak")
	private final Handler viewHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			setCurView(msg.what);
		}
    	
    };
    
    
    //执行图片的切换  
    private void setCurView(int position)
    {  
        // A negative position wraps to the last page: with 4 pages, -1 becomes 3.
        if(position<0)
        {  
        	position=viewPagerAdapter.getCount()-1;  
        }  
        // A position greater than the page count wraps to the first page.
        if(position>viewPagerAdapter.getCount())
        {  
            position=0;  
        }  
        viewPager.setCurrentItem(position);  
    }
	
	private void initRefresh()
	{
		mLoadingFooter = new LoadingFooter(getActivity());
		// The footer is added after the header, so it lies past the news rows and shares the
		// out-of-range id check on click.
		listView.addFooterView(mLoadingFooter.getView());
		mLoadingFooter.setState(LoadingFooter.State.Idle);
		mPtrFrame.setPtrHandler(new PtrHandler() 
		{
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) 
			{
			   // A pull while a request is pending just closes the header, so at most one refresh
			   // request is started by pulling.
			   if(!isRefreash)
			   {
				   firstLoading();				   
			   }else {
			     mPtrFrame.refreshComplete();
				}
			}
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
			{
				// Allows a pull only when the list is scrolled to its top, using the library's
				// default test.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Updated on every scroll so the state-change callback knows whether the last row is
			// visible.
			int lastIndex=0;
			int totalItemCount=0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(!isRefreash&&mLoadingFooter.getState()==LoadingFooter.State.Idle)
				{
					if(lastIndex>=totalItemCount)
					{
						if(totalItemCount==0)
						{
							
						}else
						{
							if (newsListAdapter.getCount() == 0)
							{
								
							} 
							else 
							{

							}
						}
					}
				}else 
				{
					// While refreshing or with the footer busy, a footer left in the InvalidateNet
					// state is set back to Idle once it has scrolled out of view.
					if (mLoadingFooter.getState() == LoadingFooter.State.InvalidateNet &&!mLoadingFooter.getView().isShown()) 
					{
						mLoadingFooter.setState(LoadingFooter.State.Idle);
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// One past the last visible row; it equals totalItemCount when the list end,
				// footer included, is on screen.
				lastIndex=firstVisibleItem+visibleItemCount;
				this.totalItemCount=totalItemCount;				
			}
		});
	}
	//刷新
	private void firstLoading()
	{
		// Cleared by handler when message 0 arrives.
		isRefreash=true;
		mLoadingFooter.setState(LoadingFooter.State.Idle);
		getShowData();
        // The pull header closes right away; the data arrives later through handler.
        mPtrFrame.refreshComplete();
	}
  //初始活动图片
    private void initActivity()
    {
    	// Old tiles are removed first so that a refresh does not add to the previous ones.
    	layout_activity.removeAllViews();
    	for(int i=0;i<activityList.size();i++)
    	{
		   final String imgUrl=activityList.get(i).get("thumb");
		   final String link=activityList.get(i).get("link");
		   String id=activityList.get(i).get("id");
		   String tag="ad";
		   String title=activityList.get(i).get("title");
		   // Each tile is built at full screen width from its image, title and the fixed "ad" tag.
		   View adView=TextViewChannel.createAdView(getActivity(), imgUrl, width, tag,title);
		   adView.setTag(i);
           adView.setClickable(true);
		   layout_activity.addView(adView);
		   // The click opens the tile's link with its image and passes an empty id and share
		   // title.
		   adView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				intent=new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("img_url", imgUrl);
				intent.putExtra("url", link);
				intent.putExtra("title", "活动详情");
				intent.putExtra("id", "");
				intent.putExtra("sharetitle", "");			
				startActivity(intent);
				
			}
		});
		}

    }
}
