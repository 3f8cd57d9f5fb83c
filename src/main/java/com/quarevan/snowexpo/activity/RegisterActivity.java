/*
 * Runs the sign-up screen: the user requests an SMS code for a phone number, fills in password,
 * code and user name, accepts the agreement and submits. Requesting a code starts a 120-second
 * countdown on the code button and a background thread that posts a signed JSON request. That
 * request stores the phone number and millisecond timestamp in fields the registration later
 * reuses. Registering first passes check(), which also requires the phone to match the one the
 * code was sent for. A worker thread then posts hashed credentials and reports the outcome through
 * mHandler, which moves to the login screen on success.
 */
package com.quarevan.snowexpo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.utils.AESUtils;
import com.quarevan.snowexpo.utils.BtnClickUtils;
import com.quarevan.snowexpo.utils.NetWorkUtils;
import com.quarevan.snowexpo.utils.OkHttpUtils;
import com.quarevan.snowexpo.utils.OkHttpUtils.MyCallBack;
import com.quarevan.snowexpo.utils.ProgressBarUtils;
import com.quarevan.snowexpo.utils.ToastCustom;
import com.quarevan.snowexpo.utils.ValidateUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterActivity extends Activity implements android.view.View.OnClickListener{
	
	private ImageView img_close;
	private EditText edit_phone,edit_password,edit_repwd,edit_code,edit_name;
	private Button btn_getcode;
	private Button btn_register;
	private TextView txt_private;
	private CheckBox chk_private;
	/**
	 * Mirrors the checkbox state; check() refuses to register until it is true.
	 */
	private boolean isAgree;
	private Button btn_tologin;
	private Intent intent;
	/**
	 * Millisecond time of the last code request, sent again with the registration so both requests
	 * carry the same value.
	 */
	private long timestamp;
	private CountDownTimer timer;
	private String getCode = null;
	/**
	 * Result code and text of the last registration reply; mHandler displays message, so it must
	 * be assigned before a message is sent.
	 */
	private String recode = null;
	private String message = "";
	/**
	 * Phone number the last code was requested for; it stays empty until then, so check() rejects
	 * any valid phone before a code has been requested.
	 */
	private String phoneNum = "";
	
	/**
	 * Display time in milliseconds passed to ToastCustom for the repeated-tap warning.
	 */
	private final int SHOWTIME = 1500;
	/**
	 * Message codes understood by mHandler.handleMessage.
	 */
	protected static final int MSG_SUCCESS = 0;
	protected static final int MSG_FAILURE = 1;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}

	private void initView(){
		img_close = (ImageView) findViewById(R.id.img_close);
		img_close.setOnClickListener(this);
		
		edit_phone = (EditText) findViewById(R.id.edit_phone);
		edit_password = (EditText) findViewById(R.id.edit_pwd);
		edit_repwd = (EditText) findViewById(R.id.edit_repwd);
		edit_code = (EditText) findViewById(R.id.edit_code);
		
		btn_getcode = (Button) findViewById(R.id.btn_getcode);
		btn_getcode.setOnClickListener(this);
		
		edit_name = (EditText) findViewById(R.id.edit_username);
		
		chk_private = (CheckBox) findViewById(R.id.chk_private);
		chk_private.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isAgree = isChecked;
			}
		});
		
		//添加点击协议代码
		txt_private = (TextView) findViewById(R.id.txt_private);
        String text = "我已阅读并同意用户服务协议和隐私政策"; 
        SpannableString spannableString = new SpannableString(text);  
        
        ForegroundColorSpan userSpan = new ForegroundColorSpan(Color.BLUE);
        ForegroundColorSpan privateSpan = new ForegroundColorSpan(Color.BLUE);
        // Characters 7 to 12 are 用户服务协议 and 14 to 17 are 隐私政策; end offsets are exclusive, so 13
        // and 18 stop just after each phrase, and 18 is the full text length.
        spannableString.setSpan(userSpan, 7, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privateSpan, 14, 18, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);	
		// Click spans cover the same ranges as the colour spans, so the blue text is exactly the
		// tappable text.
		spannableString.setSpan(new UserClickText(RegisterActivity.this), 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new PrivateClickText(RegisterActivity.this), 14, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		txt_private.setText(spannableString);  
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
		txt_private.setMovementMethod(LinkMovementMethod.getInstance());
		txt_private.setHighlightColor(Color.BLUE);
		
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
		
		btn_tologin = (Button) findViewById(R.id.btn_tologin);
		btn_tologin.setOnClickListener(this);
		
		// Counts down 120000 ms in 1000 ms ticks; it is only created here and started when a code
		// is requested.
		timer = new MyCountDownTimer(120000, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_close:
			intent = new Intent(RegisterActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_getcode:
			String txt_Btn = btn_getcode.getText().toString();
			// While counting down the label reads like "87秒", so taps are ignored until onFinish
			// restores an idle label.
			if("重新获取".equals(txt_Btn) || "获取验证码".equals(txt_Btn)){
				if(!TextUtils.isEmpty(edit_phone.getText().toString())
						&& ValidateUtils.isPhone(edit_phone.getText().toString())){
					if (NetWorkUtils.isNetworkAvailable(RegisterActivity.this)) {
						// The timer starts before the request is sent, so the button locks even if
						// the request later fails.
						timer.start();
						sendCheckCode(edit_phone.getText().toString());
					} else {
						Toast.makeText(RegisterActivity.this, "当前网络不可用,请检查网络设置", Toast.LENGTH_SHORT).show();
					}		
				}else{
					Toast.makeText(RegisterActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.btn_register:
			if (BtnClickUtils.isFastDoubleClick()) {
				ToastCustom.showToast(RegisterActivity.this, "请勿重复点击", SHOWTIME);
                return;
            } else{
            	if(check()){
            		if (NetWorkUtils.isNetworkAvailable(RegisterActivity.this)) {
            			// The progress dialog stays up until mHandler cancels it on success or
            			// failure.
            			ProgressBarUtils.create(RegisterActivity.this, "请求加载中……", true);
            			try{
            			new Thread(Register).start();
            			}catch(Exception e){
            				e.printStackTrace();
            			}
					} else {
						Toast.makeText(RegisterActivity.this, "当前网络不可用,请检查网络设置", Toast.LENGTH_SHORT).show();
					}
            		
            	}
            }		
			break;
		case R.id.btn_tologin:
			intent = new Intent(RegisterActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
		
	}
	
	private void  sendCheckCode(String phone){
		// The runnable reads phoneNum, so it is stored before the thread starts.
		phoneNum = phone;
		try{
			new Thread(getChkcode).start();
		}catch(Exception e){
			e.printStackTrace();
		}
    }
	Runnable getChkcode = new Runnable() {
        public void run() {  
                try {
                	JSONObject params = new JSONObject();
	        	    params.put("tel",phoneNum);
	        	    
	        	    // Kept in the field so the Register runnable sends the same timestamp.
	        	    timestamp = System.currentTimeMillis();
	        	    params.put("timestamp",String.valueOf(timestamp));
	        	    
	        	    Random random = new Random();
					// nextInt(2) yields 0 or 1, so rand is 1 or 2, chosen afresh per request and
					// sent as signType so the server knows which sign text was hashed.
					int rand = random.nextInt(2) + 1;
		    		params.put("signType",String.valueOf(rand));
		    		if(rand == 1){
		    			// For phone P and time T, type 1 hashes
		    			// "tel=P&timestamp=T&tel=P&signType=1".
		    			params.put("sign", md5("tel=" + phoneNum
		    					+ "&timestamp=" + timestamp + "&tel=" + phoneNum
		    					+ "&signType=" + "1"));
		    		}else{
		    			// For type 2 the hashed text is
		    			// "timestamp=T&tel=P&timestamp=T&signType=2".
		    			params.put("sign", md5("timestamp="+ timestamp + "&tel=" + phoneNum + "&timestamp=" + timestamp + "&signType=" + rand));
		    		}
		    		params.put("from", "3");
        	        
        	        OkHttpUtils
        	                .getInstance()
        	                .PostWithJson(
        	                		"https://app.service.example/?m=app&c=app_my_data&a=app_register_chkcode",
        	                        params.toString(), new MyCallBack() {
									
									@Override
									public void onSuccess(Response response) {
        	                            try {
        	                            	String res = response.body().string();
        	                            	JSONObject answer = new JSONObject(res);
        	                            	// The server reports success as the string code "200";
        	                            	// any other code shows the server's own message text.
        	                            	if("200".equals(answer.getString("code"))){
        	                            		Toast toast = Toast.makeText(RegisterActivity.this, "请输入接收到的短信验证码", Toast.LENGTH_SHORT);
												toast.setGravity(Gravity.CENTER, 0, 0);
												toast.show();
        	                            	}else{
        	                            		Toast.makeText(RegisterActivity.this, answer.getString("message"), Toast.LENGTH_SHORT).show();
        	                            	}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									
									@Override
									public void onLoadingBefore(Request request) {
										
										
									}
									
									@Override
									public void onFailure(Request request, Exception e) {
										
										
									}
									
									@Override
									public void onError(Response response) {
										
										
									}
								});
        	        	} catch (Exception e) {
        	        		e.printStackTrace();	        	        	
        	            }

        }
	};
	
	/**
	 * Checks run in a fixed order and the first failure shows its toast and returns false, so the
	 * user sees one problem at a time.
	 */
	private boolean check() {
	    	String phone = edit_phone.getText().toString().trim();
	    	String password = edit_password.getText().toString().trim();
	    	String repassword = edit_repwd.getText().toString().trim();
	    	String code = edit_code.getText().toString().trim();
	    	String name = edit_name.getText().toString().trim();
	    	if(TextUtils.isEmpty(phone)){
	    		Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
	    		return false;
	    	}
	    	else if(!ValidateUtils.isPhone(phone)){
	    		Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
	    		return false;
	    	}
	    	else if(!phoneNum.equals(edit_phone.getText().toString().trim())){
	    		Toast.makeText(this, "输入手机号与获取验证码不匹配", Toast.LENGTH_SHORT).show();
				return false;
	    	}
	    	else if(TextUtils.isEmpty(password)){
	    		Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
	    		return false;
	    	}
	    	else if(password.length()<6 || password.length()>15){
	    		Toast.makeText(this, "密码长度必须在6-15位之间", Toast.LENGTH_SHORT).show();
	    		return false;
	    	}
	    	else if(!repassword.equals(password)){
	    		Toast.makeText(this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
	    		return false;
	    	}
	    	else if(TextUtils.isEmpty(code)){
	    		Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
				return false;
	    	}
	    	else if(TextUtils.isEmpty(name)){
	    		Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
	    		return false;
	    	}
	    	else if(!isAgree){
	    		Toast.makeText(this, "请阅读并同意用户服务协议和隐私政策", Toast.LENGTH_SHORT).show();
	    		return false;
	    	}
	    	return true;
	    }
	
	

    /**
     * 注册
     */
	Runnable Register = new Runnable() {
        @Override
        public void run() {
        	
        	// Runs on a worker thread started from onClick only after check() has passed.
        	JSONObject params = new JSONObject();    
		    try {
				params.put("CInameTmp", edit_name.getText().toString());
				params.put("CustomAccountTmp", edit_phone.getText().toString());
				// getTime gives whole seconds; hashing them yields 32 hex digits, and
				// substring(1,6) keeps the five at indices 1 to 5, so a hash starting "a1b2c3d"
				// gives "1b2c3".
				String time = getTime();
				time = md5(time);
				String new_time = time.substring(1,6);
				params.put("timeStamp", new_time);
				// The password is hashed, the five-character value appended, and the result hashed
				// again, so CIPwdTmp is md5(md5(password) + new_time).
				String pwd = md5(edit_password.getText().toString());
				pwd = pwd+new_time;
				params.put("CIPwdTmp", md5(pwd));
				
				params.put("from", "3");
				params.put("UserType", "1");
				// Reuses the millisecond timestamp from the code request, put as a number rather
				// than a string.
				params.put("timestamp", timestamp);
				params.put("chkcode", edit_code.getText().toString());
		        
		    
		        OkHttpUtils
		                .getInstance()
		                .PostWithJson(
		                        "https://app.service.example/?m=app&c=app_my_data&a=app_register",
		                        params.toString(), new MyCallBack() {
									
									@Override
									public void onSuccess(Response response) {
										try {
		                                System.out.println("注册成功");
		                                //将返回的数据转换字符串
		                                String res = response.body().string();
		                                JSONObject jsonObject = new JSONObject(res);
		                                // These fields are read later by mHandler on another
		                                // thread, which is why they are fields rather than locals.
		                                recode = jsonObject.getString("code");
		                                message = jsonObject.getString("message");
		                                
		                                if("200".equals(recode)){
		                                	
		                                	// The message also travels as the Message object,
		                                	// though handleMessage reads the message field.
		                                	mHandler.obtainMessage(MSG_SUCCESS,message).sendToTarget();
		                                }else {
		                                	mHandler.obtainMessage(MSG_FAILURE,message).sendToTarget();
										}
									} catch (Exception e) {
										e.printStackTrace();
										// A body that cannot be parsed is routed to onFailure so
										// the progress dialog is still cancelled.
										onFailure(response.request(), e);
									}
									}
									
									@Override
									public void onLoadingBefore(Request request) {
										
										
									}
									
									@Override
									public void onFailure(Request request, Exception e) {
										// Replaces any server text with a generic retry message
										// before notifying the handler.
										message = "请求出错,请稍后重试";
										mHandler.obtainMessage(MSG_FAILURE,message).sendToTarget();
									}
									
									@Override
									public void onError(Response response) {
										// An error response is handled like a failure, with no
										// exception attached.
										onFailure(response.request(), null);
									}
								});
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	};
	
	
	/**
	 * Created while the activity is constructed, so the handler is bound to the main thread and
	 * its toasts and navigation run there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:// 请求成功
				ProgressBarUtils.cancel();
				Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
				// Waiting 2000 ms lets the success toast be seen before leaving; the registered
				// phone is passed to the login screen under "phone".
				new Handler().postDelayed(new Runnable() {
					public void run() {
						intent = new Intent(RegisterActivity.this,
								LoginActivity.class);
						intent.putExtra("phone", phoneNum);
						startActivity(intent);
						finish();
					}
				}, 2000);
				break;
			case MSG_FAILURE:// 请求失败
				ProgressBarUtils.cancel();
				Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	//md5加密
	public static String md5(String string) {
    // Null or empty input returns an empty string without hashing.
    if (TextUtils.isEmpty(string)) {
        return "";
    }
    MessageDigest md5 = null;
    try {
        md5 = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so non-ASCII input hashes according to that
        // charset.
        byte[] bytes = md5.digest(string.getBytes());
        String result = "";
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0 to 255, so byte -1 becomes "ff";
            // single digits are padded, so 10 becomes "0a".
            String temp = Integer.toHexString(b & 0xff);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            result += temp;
        }
        return result;
    } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
    }
    return "";
	}
	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks from updating the button after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

	//时间戳
	public String getTime() {
		// Whole seconds since the epoch as a decimal string; only Register uses it, as input to
		// the hash.
		long time = System.currentTimeMillis()/1000;
		String timeStamp = String.valueOf(time);
		return timeStamp;
	}
	
	class MyCountDownTimer extends CountDownTimer{

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder, so 119400 ms remaining shows "119秒".
			btn_getcode.setText((millisUntilFinished/1000) + "秒");
			// Kept unclickable on every tick as well as by the label check in onClick.
			btn_getcode.setClickable(false);
		}


		@Override
		public void onFinish() {
			// Restoring the idle label lets onClick accept the next code request.
			btn_getcode.setClickable(true);
			btn_getcode.setText("重新获取");
		}
	}
	
	/**
	 * Opens the user agreement page in WebViewActivity when its phrase is tapped.
	 */
	private class UserClickText extends ClickableSpan {
		private Context context;
		public UserClickText(RegisterActivity registerActivity) {
			context = registerActivity;
		}

		/*
		 * 修改文字颜色和显示文字的样式
		 * 尤其是改变文字的颜色
		 */
		@Override
		public void updateDrawState(TextPaint paint) {
			super.updateDrawState(paint);
			// Overrides the default link colour so the phrase stays blue with an underline.
			paint.setColor(Color.BLUE);
			 paint.setUnderlineText(true);      //显示超链接的下划线
		}
		
		@Override
		public void onClick(View widget) {
			// WebViewActivity receives the page URL plus a title; "img_url" and "title" carry the
			// same text and "id" is empty.
			Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
			intent.putExtra("url", "http://app.service.example/apptreaty.php");
			intent.putExtra("img_url", "用户协议");
			intent.putExtra("title", "用户协议");
			intent.putExtra("id", "");
			startActivity(intent);
		}
	}
	
	/**
	 * Same as UserClickText but opens the privacy policy page.
	 */
	private class PrivateClickText extends ClickableSpan {
		private Context context;
		public PrivateClickText(RegisterActivity registerActivity) {
			context = registerActivity;
		}

		/*
		 * 修改文字颜色和显示文字的样式
		 * 尤其是改变文字的颜色
		 */
		@Override
		public void updateDrawState(TextPaint paint) {
			super.updateDrawState(paint);
			paint.setColor(Color.BLUE);
			 paint.setUnderlineText(true);      //显示超链接的下划线
		}
		
		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
			intent.putExtra("url", "http://app.service.example/appfalv.php");
			intent.putExtra("img_url", "隐私政策");
			intent.putExtra("title", "隐私政策");
			intent.putExtra("id", "");
			startActivity(intent);
		}
	}
	
}
