/*
 * Shows one web page in a WebView and decides where every later link goes. onCreate calls init to
 * read the url and the other extras, then sets up the WebView. Map marker links are turned into
 * share pages before loading, and with no network only a message is shown. The WebViewClient sends
 * dial links to the dialer, loads some links in place and opens most others in a new instance of
 * this activity with extras. Injected scripts hide page elements and report image addresses into
 * listimg through the "imagelistener" bridge, so a tapped image opens ShowImage. The chrome client
 * drives the progress bar, turns alerts into toasts and marks loading as done or failed from the
 * page title.
 */
package com.quarevan.snowexpo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.utils.ProgressBarUtils;
import com.quarevan.snowexpo.utils.NetWorkUtils;
import com.quarevan.snowexpo.view.LoadingFramelayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebViewActivity extends Activity {
	private WebView webView;
	private String username = null;
	private String nickname = null;
	private TextView txt_title;
	private String img_url;
	private ImageView img_share;
	/**
	 * URL starts as the "url" extra and is overwritten with each url passed to
	 * shouldOverrideUrlLoading, so onReceivedTitle compares titles against the latest navigation.
	 */
	private String URL, title, newsid, csldid, SHAREURL, shareTitle;
	/**
	 * Filled by readImageUrl from the injected script and read by openImage; it is created in
	 * onCreate before any page loads.
	 */
	private ArrayList<String> listimg;
	private Intent intent;
	protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * Wraps the activity_webview layout; onReceivedTitle switches it to the completed or failed
	 * state.
	 */
	private LoadingFramelayout mLoadingFramelayout;

	private FrameLayout fullscreenContainer;

	private WebChromeClient.CustomViewCallback customViewCallback;

	private View customView;
	/**
	 * Compared against "400" and "200" in handleMessage; any other value shows no toast.
	 */
	private String code = "";

	private String count = "";

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is inflated inside this frame, so the findViewById calls in init only work
		// after setContentView.
		mLoadingFramelayout = new LoadingFramelayout(this,
				R.layout.activity_webview);
		setContentView(mLoadingFramelayout);

		// init must run first because it assigns webView, txt_title and URL, which every following
		// line uses.
		init();
		webView.clearCache(true);
		listimg = new ArrayList<String>();
		webView.getSettings().setJavaScriptEnabled(true);
		// The bridge name "imagelistener" must match the window.imagelistener calls in the script
		// injected by onPageFinished.
		webView.addJavascriptInterface(new JavascriptInterface(this),
				"imagelistener");
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().supportMultipleWindows();
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// With no network nothing is loaded and only the ProgressBarUtils message appears; URL
		// must be non-null here, since startsWith is called on it.
		if (NetWorkUtils.isNetworkAvailable(this)) {

			// For example, an http marker link with "marker?position=" becomes the share page with
			// "lnglat=", keeping the rest of the string. The WebView is then stretched to fill its
			// parent before loading.
			if (URL.startsWith("http://uri.amap.com/marker?position=")) {
				URL = URL.replace("http://uri.amap.com/marker?position=",
						"http://m.amap.com/share/index/lnglat=");
				android.view.ViewGroup.LayoutParams para = webView
						.getLayoutParams();
				para.width = ViewGroup.LayoutParams.MATCH_PARENT;
				para.height = ViewGroup.LayoutParams.MATCH_PARENT;
				webView.setLayoutParams(para);
				webView.loadUrl(URL);
			} else if (URL.startsWith("https://uri.amap.com/marker?position=")) {
				URL = URL.replace("https://uri.amap.com/marker?position=",
						"https://m.amap.com/share/index/lnglat=");
				android.view.ViewGroup.LayoutParams para = webView
						.getLayoutParams();
				para.width = ViewGroup.LayoutParams.MATCH_PARENT;
				para.height = ViewGroup.LayoutParams.MATCH_PARENT;
				webView.setLayoutParams(para);
				webView.loadUrl(URL);
			} else if (URL
					.startsWith("http://app.fairsite.example/appnavigation.php?zid=2")) {
				webView.loadUrl(URL);
			} else if (URL.startsWith("https://m.amap.com/share/index/")) {
				// These branches replace the title taken from the intent with a fixed title for
				// the matching page.
				txt_title.setText("智能导航");
				android.view.ViewGroup.LayoutParams para = webView
						.getLayoutParams();
				para.width = ViewGroup.LayoutParams.MATCH_PARENT;
				para.height = ViewGroup.LayoutParams.MATCH_PARENT;
				webView.setLayoutParams(para);
				webView.loadUrl(URL);
			} else if (URL.startsWith("http://app.fairsite.example/appfalv.php")) {
				txt_title.setText("隐私政策");
				webView.loadUrl(URL);
			} else if (URL.startsWith("http://app.fairsite.example/apptreaty.php")) {
				txt_title.setText("用户协议");
				webView.loadUrl(URL);
			} else {

				webView.loadUrl(URL);
			}
		} else {
			ProgressBarUtils.create(WebViewActivity.this, "网络走丢了,请查看网络设置......", true);
		}

		Map<String, String> map = new HashMap<String, String>();

		map.put("newsUrl", URL);

		final ProgressBar progress_WebView = (ProgressBar) this
				.findViewById(R.id.progress_WebView);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Records the url so that onReceivedTitle's URL.contains check uses the address
				// being navigated to.
				URL = url;
				// Branch order matters: the specific news prefixes are tested before the general
				// site prefix, which would otherwise match them too.
				if (url.startsWith("tel:")) { // 如果是跳转到拨号界面
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					startActivity(intent);
					return true;
				} else if (url.startsWith("http://m.amap.com/share/index/lnglat=")) {

					// This is the reverse of the rewrite in onCreate; the new instance receives
					// the marker form and turns it back into a share page there.
					String markerUrl = url.replace(
							"http://m.amap.com/share/index/lnglat=",
							"http://uri.amap.com/marker?position=");
					intent = new Intent(WebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("url", markerUrl);
					startActivity(intent);
					return true;
				} else if (url.startsWith("http://www.newsportal.example/appnews/")) {
					// When the url is already the current page, the empty branch falls through to
					// return false and the WebView loads it itself.
					if (url.equals(view.getUrl())) {
					} else {

						// The id is the six characters just before the last five; for a url ending
						// "x123456.html" that is "123456".
						String articleId = url.substring(url.length() - 11,
								url.length() - 5);
						intent = new Intent(WebViewActivity.this,
								WebViewActivity.class);
						intent.putExtra("id", articleId);
						intent.putExtra("url", url);
						intent.putExtra("img_url",
								"http://www.newsportal.example/i/apic/app/logo.jpg");
						startActivity(intent);
						return true;
					}
				} else if (url.startsWith("http://www.newsportal.example/news/")) {

					// The news path is switched to the app news path, and the id is cut out the
					// same way as in the branch above.
					String appNewsUrl = url.replace("http://www.newsportal.example/news/",
							"http://www.newsportal.example/appnews/");
					String articleId = appNewsUrl.substring(appNewsUrl.length() - 11,
							appNewsUrl.length() - 5);
					intent = new Intent(WebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("id", articleId);
					intent.putExtra("url", appNewsUrl);
					intent.putExtra("img_url",
							"http://www.newsportal.example/i/apic/app/logo.jpg");
					startActivity(intent);
					return true;
				} else if (url.startsWith("http://www.newsportal.example")
						|| url.startsWith("https://www.newsportal.example")) {

					// Other pages on the site reload the current page, and return false then lets
					// the WebView load the new url as well.
					webView.reload();
				} else if ((url.startsWith("http:") || url.startsWith("https:"))
						&& url.endsWith("newsportal.example/")) {

					if (url.equals(view.getUrl())) {
					} else {

						intent = new Intent(WebViewActivity.this,
								WebViewActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);
						return true;
					}

				} else if (url.startsWith("https://m.amap.com/share/index/")) {

					// Share pages load in place, returning false, after the view is stretched to
					// full size.
					android.view.ViewGroup.LayoutParams para = webView
							.getLayoutParams();
					para.width = ViewGroup.LayoutParams.MATCH_PARENT;
					para.height = ViewGroup.LayoutParams.MATCH_PARENT;
					webView.setLayoutParams(para);

				} else if (url
						.startsWith("http://svc.newsportal.example/app_service.php?flag=")) {
					// Service urls are loaded in place explicitly, and true tells the WebView not
					// to load them a second time.
					webView.loadUrl(url);
					return true;
				} else {

					// Every remaining url opens a new instance with id "video", so its
					// onPageFinished skips the image script.
					intent = new Intent(WebViewActivity.this,
							WebViewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("title", title);
					intent.putExtra("sharetitle", shareTitle);
					intent.putExtra("img_url", "");
					intent.putExtra("id", "video");
					startActivity(intent);
					return true;
				}
				return false;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// Runs for every resource the page fetches, so the download element is hidden
				// again whenever more content arrives.
				String css = "javascript:function setTop(){document.querySelector('.download').style.display=\"none\";}"
						+ "setTop();";
				view.loadUrl(css);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// Pages opened with id "video" get no image hooks.
				if("video".equals(newsid)){//视频
				}else{
					// The script reports each img src through readImageUrl and sets a click
					// handler that passes the tapped src to openImage.
					view.loadUrl("javascript:(function(){"
							+ "var objs = document.getElementsByTagName(\"img\"); "
							+ "for(var i=0;i<objs.length;i++)  " + "{"
							+ "window.imagelistener.readImageUrl(objs[i].src); "
							+ "  objs[i].onclick=function()   " + "  {   "
							+ "window.imagelistener.openImage(this.src);    "
							+ "}  " + "}" + "})()");
				}
				super.onPageFinished(view, url);
				String css = "javascript:function setTop(){document.querySelector('.download').style.display=\"none\";}"
						+ "setTop();";
				view.loadUrl(css);
				String css2 = "javascript:function setTop(){document.querySelector('.download_bottom').style.display=\"none\";}"
						+ "setTop();";
				view.loadUrl(css2);
				String css3 = "javascript:document.getElementsByClassName('.x-zoomin')[0].addEventListener('click',function(){onClick.fullscreen();return false;});";

				view.loadUrl(css3);

			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// A certificate error stops the load instead of showing the page.
				handler.cancel(); // 证书校验失败时中止加载
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// At 100 the bar is hidden. Below 100 it is shown and updated, and the hide
				// scripts run on every progress step, because elements can appear while the page
				// is still loading.
				if (progress == 100) {

					progress_WebView.setVisibility(View.GONE);
				} else {
					if (View.GONE == progress_WebView.getVisibility()) {

						progress_WebView.setVisibility(View.VISIBLE);
					}

					progress_WebView.setProgress(progress);
					String css0 = "javascript:function setTop(){document.querySelector('.download').style.display=\"none\";}"
							+ "setTop();";
					view.loadUrl(css0);
					String css1 = "javascript:function setTop(){document.querySelector('.download_bottom').style.display=\"none\";}"
							+ "setTop();";
					view.loadUrl(css1);
					String css2 = "javascript:function setTop(){document.querySelector('.Group_buy').style.display=\"none\";}"
							+ "setTop();";
					view.loadUrl(css2);
					String css3 = "javascript:function setTop(){document.querySelector('.articleComment').style.display=\"none\";}"
							+ "setTop();";
					view.loadUrl(css3);
					String css4 = "javascript:function setTop(){document.querySelector('.pinglun').style.display=\"none\";}"
							+ "setTop();";
					view.loadUrl(css4);
					String css5 = "javascript:function setTop(){document.querySelector('.leavem').style.display=\"none\";}"
							+ "setTop();";
					view.loadUrl(css5);
					String css6 = "javascript:function setTop(){document.querySelector('.header_top').style.display=\"none\";}"
							+ "setTop();";
					view.loadUrl(css6);
					String css7 = "javascript:function setTop(){document.querySelector('.footer_bottom').style.display=\"none\";}"
							+ "setTop();";
					view.loadUrl(css7);
					String css8 = "javascript:function setTop(){document.querySelector('.news_nav').style.display=\"none\";}"
							+ "setTop();";
					view.loadUrl(css8);
					String css9 = "javascript:function setTop(){document.querySelector('.bdsharebuttonbox').style.display=\"none\";}"
							+ "setTop();";
					view.loadUrl(css9);
					String css10 = "javascript:function setTop(){document.querySelector('.page').style.display=\"none\";}"
							+ "setTop();";
					view.loadUrl(css10);
					String css11 = "javascript:function setTop(){document.querySelector('.adver_middle').style.display=\"none\";}"
							+ "setTop();";
					view.loadUrl(css11);
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Toast.makeText(WebViewActivity.this, message,
						Toast.LENGTH_SHORT).show();
				// confirm lets the page's alert call return, and returning true stops WebView from
				// also showing its own dialog.
				result.confirm();
				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Blank titles, and titles contained in URL such as the address itself, are
				// ignored. A title with "error" or "Err" hides the view and offers a reload; any
				// other title completes loading.
				if (!title.equals("about:blank") && !URL.contains(title)) {

					if (!title.contains("error") && !title.contains("Err")) {
						view.setVisibility(View.VISIBLE);
						mLoadingFramelayout.completeLoading();
					} else {
						view.setVisibility(View.GONE);
						mLoadingFramelayout.loadingFailed();
						mLoadingFramelayout
								.setOnReloadListener(new LoadingFramelayout.OnReloadListener() {

									@Override
									public void onReload() {
										// Restarts the loading state before reloading, so a second
										// failure can show the failed state again.
										mLoadingFramelayout.startLoading();
										webView.reload();
									}
								});
					}
				}

			}

		});

	}

	@Override
	protected void onDestroy() {
		// Clears the content and history, then detaches the view from its parent before destroy;
		// the field is set to null so later code does not touch the destroyed view.
		if (webView != null) {
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			webView.clearHistory();

			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	private void fullScreen() {
		// Toggles orientation: portrait requests landscape, and any other orientation requests
		// portrait.
		int currentOrientation = getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private void init() {
		webView = (WebView) findViewById(R.id.webview);
		txt_title = (TextView) findViewById(R.id.txt_title);
		// The share icon goes into the img_search view and starts hidden and not clickable.
		img_share = (ImageView) findViewById(R.id.img_search);
		img_share.setImageResource(R.drawable.share);
		img_share.setVisibility(View.GONE);
		img_share.setClickable(false);
		// Missing extras come back as null; URL must be present for onCreate to work.
		intent = this.getIntent();
		URL = intent.getStringExtra("url");
		img_url = intent.getStringExtra("img_url");
		newsid = intent.getStringExtra("id");
		csldid = intent.getStringExtra("csldid");
		title = intent.getStringExtra("title");
		shareTitle = intent.getStringExtra("sharetitle");
		txt_title.setText(title);

		//隐藏可以分享按钮
		if (!TextUtils.isEmpty(intent.getStringExtra("page"))) {
			img_share.setVisibility(View.GONE);
		}

		img_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		webView.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	class JavascriptInterface {

		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}

		@android.webkit.JavascriptInterface
		public void readImageUrl(String url) {
			// Only images under the site's image path are collected, and the same address can be
			// added more than once.
			if (url.startsWith("http://www.newsportal.example/i/u/")) {
				listimg.add(url);
			}
		}

		@android.webkit.JavascriptInterface
		public void openImage(String url) {
			if (url.startsWith("http://www.newsportal.example/i/u/")) {
				// Stays 0 when the url is not in the list. A match sets it to indexOf, the first
				// occurrence; with [a, b, a], tapping a gives 0.
				int posint = 0;// 初始点击图片位置
				Iterator<String> iter = listimg.iterator();

				while (iter.hasNext()) {

					String pic = iter.next();

					if (pic.equals(url)) {

						posint = listimg.indexOf(url);
					}
				}
				// ShowImage receives the tapped url, the whole collected list, the title and the
				// start index as "picint".
				Intent intent = new Intent(WebViewActivity.this, ShowImage.class);
				intent.putExtra("seriespic", url);// 当前点击图片的url
				intent.putStringArrayListExtra("allpicfromlist", listimg);
				intent.putExtra("allpic", "");
				intent.putExtra("title", title);
				Bundle bundle = new Bundle();
				bundle.putInt("picint", posint);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity at once rather than stepping back through the WebView history.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 closes the progress dialog, hides the soft keyboard if its mode is
			// unspecified, and toasts the result held in code.
			if (msg.what == 1) {
				ProgressBarUtils.cancel();
				// 修改软键盘的模式，这里设置为隐藏。
				if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				}
				if ("400".equals(code)) {
					ProgressBarUtils.cancel();
					Toast.makeText(WebViewActivity.this, "评论失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				} else if ("200".equals(code)) {
					ProgressBarUtils.cancel();
					Toast.makeText(WebViewActivity.this, "评论成功！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
