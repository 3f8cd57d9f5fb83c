/*
 * Signs a user in through two chained background requests. The login button checks the inputs and
 * the agreement box, then getTimeStamp asks the server for a per-login value, and Login sends the
 * account with the password hashed by MD5, salted with that value and hashed again. The fields
 * timeStamp, recode, message and data carry results between threads: each callback fills them
 * before starting the next step or posting to mHandler. On success mHandler stores the returned
 * profile and the credentials under SharedPreferences keys and closes the screen two seconds
 * later. Other taps open registration or password recovery, or clear a field, and two spans in the
 * agreement text open the user agreement and privacy policy in WebViewActivity.
 */
package com.quarevan.snowexpo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.utils.BtnClickUtils;
import com.quarevan.snowexpo.utils.NetWorkUtils;
import com.quarevan.snowexpo.utils.OkHttpUtils;
import com.quarevan.snowexpo.utils.ProgressBarUtils;
import com.quarevan.snowexpo.utils.SharedPreferencesUtils;
import com.quarevan.snowexpo.utils.ValidateUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 登陆页面 
 * 
 */  
@SuppressLint("ShowToast") public class LoginActivity extends Activity implements View.OnClickListener{

	private EditText edit_username,edit_password;
	private Button btn_login,btn_login_reg;
	private TextView txt_findpwd;
	 private CheckBox chk_private;
	/**
	 * Values of Message.what that mHandler switches on; getToken also posts MSG_SUCCESS.
	 */
	protected static final int MSG_SUCCESS = 0;
	protected static final int MSG_FAILURE = 1;
	private ImageView img_username_del,img_pwd_del,img_right_exit;
	private TextView txt_private;
	/**
	 * recode and message hold the "code" and "message" of the last login reply, and message is the
	 * text mHandler toasts for both outcomes.
	 */
	private String recode = "";
	private String message = "";
	private Intent intent;
	/**
	 * The "data" object of a successful login reply; mHandler reads its profile fields and
	 * getToken reads "tel1", so it stays null until a login succeeds.
	 */
	private JSONObject data;
	/**
	 * Mirrors the agreement checkbox; Check refuses to log in while it is false.
	 */
	private boolean isAgree;
	private String phone = "";
	private String phones = "";
	/**
	 * Written only by getToken's callback.
	 */
	private String token = "";
	/**
	 * Server value from getTimeStamp, appended to the once-hashed password in Login; it must be
	 * set before Login runs, which the chaining guarantees.
	 */
	private String timeStamp = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}

	private void initView()
	{
		edit_username = (EditText) findViewById(R.id.edit_username);
		edit_password = (EditText) findViewById(R.id.edit_password);
		img_username_del = (ImageView) findViewById(R.id.img_username_del);
		img_username_del.setOnClickListener(this);
		img_pwd_del = (ImageView) findViewById(R.id.img_pwd_del);
		img_right_exit = (ImageView) findViewById(R.id.img_right_exit);
		img_pwd_del.setOnClickListener(this);
		img_right_exit.setOnClickListener(this);
	     //用户名文本变化监听器
	     edit_username.addTextChangedListener(new TextWatcher() {

	           public void onTextChanged(CharSequence s, int start, int before,
	                   int count) {

	           }

	           public void beforeTextChanged(CharSequence s, int start, int count,
	                   int after) {

	           }

	           // The clear icon is shown while the field holds at least one character and hidden
	           // once it is empty, including after the icon clears it.
	           public void afterTextChanged(Editable s) {
	               if(s!=null&&!"".equals(s)&&s.length()>=1){
	                   img_username_del.setVisibility(View.VISIBLE);
	               }else{
	                   img_username_del.setVisibility(View.GONE);
	               }
	           }
	       });
	     //密码文本变化监听器
	     edit_password.addTextChangedListener(new TextWatcher() {
	           public void onTextChanged(CharSequence s, int start, int before,
	                   int count) {

	           }

	           public void beforeTextChanged(CharSequence s, int start, int count,
	                   int after) {

	           }

	           public void afterTextChanged(Editable s) {
	               if(s!=null&&!"".equals(s)&&s.length()>=1){
	                   img_pwd_del.setVisibility(View.VISIBLE);
	               }else{
	                   img_pwd_del.setVisibility(View.GONE);
	               }
	           }
	       });
	    chk_private = (CheckBox)findViewById(R.id.chk_private);
	    chk_private.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isAgree = isChecked;
				
			}
		});
	    txt_private = (TextView)findViewById(R.id.txt_private);
    	// The span offsets below are char indices into this text: 7 to 13 is "用户服务协议" and 14 to 18
    	// is "隐私政策" (the text is 18 chars), so editing the text means recomputing them.
    	String text = "我已阅读并同意用户服务协议和隐私政策";
    	SpannableString span = new SpannableString(text);

    	ForegroundColorSpan color = new ForegroundColorSpan(Color.BLUE);
    	ForegroundColorSpan color2 = new ForegroundColorSpan(Color.BLUE);
    	span.setSpan(color, 7, 13, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    	span.setSpan(color2, 14, 18, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

    	ClickableSpan clickableSpan1;
    	ClickableSpan clickableSpan2;

    	// The clickable ranges match the colored ones: 7 to 13 opens the user agreement and 14 to
    	// 18 the privacy policy.
    	clickableSpan1 = new UserClickText(LoginActivity.this);
    	span.setSpan(clickableSpan1, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	clickableSpan2 = new PrivateClickText(LoginActivity.this);
    	span.setSpan(clickableSpan2, 14, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    	txt_private.setText(span);

    	// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
    	txt_private.setMovementMethod(LinkMovementMethod.getInstance());
    	txt_private.setHighlightColor(Color.BLUE);
		txt_findpwd = (TextView)findViewById(R.id.txt_findpwd);
		txt_findpwd.setOnClickListener(this);
		btn_login =(Button)findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		btn_login_reg = (Button)findViewById(R.id.btn_login_reg);
		btn_login_reg.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// If BtnClickUtils reports a fast repeated tap, only a warning toast is shown and no
			// request is made.
			if(!BtnClickUtils.isFastDoubleClick())
			{
				// Check shows its own toast when it fails, so nothing more is needed here.
				if(Check()){
				if(NetWorkUtils.isNetworkAvailable(LoginActivity.this)){
					// The progress dialog is closed by every failure path in the request callbacks
					// or by mHandler.
					ProgressBarUtils.create(LoginActivity.this, " 登录中……", true);
					try {
						// Starts the chain: getTimeStamp, on a "200" reply, starts Login.
						new Thread(getTimeStamp).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}else {
					Toast.makeText(this, "当前网络不可用,请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				}
			}else {
				Toast.makeText(this, "请勿重复点击", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_login_reg:
			// Both the register and find-password paths finish this screen after starting the next
			// one.
			intent = new Intent(LoginActivity.this,RegisterActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.txt_findpwd:
			intent = new Intent(LoginActivity.this,FindPwdActivity.class);
			// The typed account is passed as "phone" only if ValidateUtils accepts it as a phone
			// number; otherwise FindPwdActivity gets no extra.
			if(ValidateUtils.isPhone(edit_username.getText().toString().trim())){
				phone = edit_username.getText().toString().trim();
				intent.putExtra("phone", phone);
			}

			startActivity(intent);
			finish();
			break;
		case R.id.img_right_exit:
			finish();
			break;
		case R.id.img_username_del:
			edit_username.setText(null);
			break;
		case R.id.img_pwd_del:
			edit_password.setText(null);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * First step: posts the typed account with UserType "1". A "200" code stores the reply's
	 * "data" string in timeStamp and starts Login. Any other code, a read or parse error, or a
	 * failed or error response closes the progress dialog and shows the same generic error toast.
	 */
	Runnable getTimeStamp = new Runnable() {
		
		@Override
		public void run() {
			JSONObject jsonObject = new JSONObject(); 
		    try {
		    	jsonObject.put("CustomAccount1", edit_username.getText().toString());
		    	jsonObject.put("UserType", "1");
		    	OkHttpUtils.getInstance().PostWithJson("https://api.expo-service.example/?m=app&c=app_my_data&a=app_login_code", jsonObject.toString(),new OkHttpUtils.MyCallBack() {
					
					@Override
					public void onSuccess(Response response) {
						try {
							String result = response.body().string();
							JSONObject answer;
								answer = new JSONObject(result);
								if((answer.getString("code")).equals("200"))
								{
									timeStamp = answer.getString("data");
									try {
										new Thread(Login).start();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else {
									ProgressBarUtils.cancel();
									Toast.makeText(LoginActivity.this, "登录出错,请稍后重试", Toast.LENGTH_SHORT).show();
								}
						} catch (JSONException | IOException e) {
							// Read and parse errors are sent through onFailure so that the
							// progress dialog is closed in one place.
							onFailure(response.request(), e);
						}
					}
					
					@Override
					public void onLoadingBefore(Request request) {
					}
					
					@Override
					public void onFailure(Request request, Exception e) {
						ProgressBarUtils.cancel();
						Toast.makeText(LoginActivity.this, "登录出错,请稍后重试", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onError(Response response) {
						// Error responses also go through onFailure, with a null exception that it
						// does not read.
						onFailure(response.request(), null);
					}
				});
		    	
		    }catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
	/**
	 * 连接网络
	 */
	Runnable Login = new Runnable() {
		
		// Second step: posts the account, the salted password hash, fixed "from" and "UserType"
		// values, and the app version. Whatever the code, the reply's message is posted to
		// mHandler, and transport failures show the generic toast.
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			JSONObject jsonObject = new JSONObject(); 
		    try {
		    	jsonObject.put("CustomAccount1", edit_username.getText().toString());
		    	jsonObject.put("from", "3");
		    	// The hash uses the untrimmed password text, while Check tests and mHandler stores
		    	// the trimmed text. For password "abc", md5 gives a 32-char hex string, timeStamp
		    	// is appended to it, and that whole string is hashed again.
		    	jsonObject.put("CustomPwd1", md5(md5(edit_password.getText().toString())+timeStamp));
		    	jsonObject.put("UserType", "1");
		    	// Sent as "" if the package lookup fails.
		    	jsonObject.put("version", getVerName(LoginActivity.this));
		    	OkHttpUtils.getInstance().PostWithJson("https://api.expo-service.example/?m=app&c=app_my_data&a=app_login", jsonObject.toString(),new OkHttpUtils.MyCallBack() {
					
					@Override
					public void onSuccess(Response response) {
						try {
							String result = response.body().string();
							JSONObject answer;
								answer = new JSONObject(result);
								// recode and message are stored before branching, so mHandler
								// toasts the server's own message on failure too.
								recode = answer.getString("code");
								message = answer.getString("message");
								if("200".equals(recode))
								{
									// data must be set before MSG_SUCCESS is posted, because
									// mHandler reads it.
									data = answer.getJSONObject("data");
									mHandler.obtainMessage(MSG_SUCCESS, message).sendToTarget();
								}else {
									mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
								}
						} catch (JSONException | IOException e) {
							onFailure(response.request(), e);
						}
					}
					
					@Override
					public void onLoadingBefore(Request request) {
					}
					
					@Override
					public void onFailure(Request request, Exception e) {
						ProgressBarUtils.cancel();
						Toast.makeText(LoginActivity.this, "登录出错,请稍后重试", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onError(Response response) {
						onFailure(response.request(), null);
					}
				});
		    	
		    }catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
	/**
	 * 获取直播token
	 */
	Runnable getToken = new Runnable() {
		
		// Posts the phone number ("tel1") from data, so it needs a completed successful login. A
		// successful reply stores the "data" string in token and posts MSG_SUCCESS again, which
		// repeats mHandler's storage and delayed finish. Parse errors and failed or error
		// responses are ignored.
		@Override
		public void run() {
			JSONObject jsonObject = new JSONObject(); 
		    try {
		    	jsonObject.put("CustomAccount1", data.get("tel1").toString());
		    	OkHttpUtils.getInstance().PostWithJson("http://api.example/?m=zhibo&c=zhibo&a=get_token", jsonObject.toString(),new OkHttpUtils.MyCallBack() {
					
					@Override
					public void onSuccess(Response response) {
						System.out.println("修改密码成功");
						try {
							String result = response.body().string();
							JSONObject answer = new JSONObject(result);
							token = answer.getString("data");
							mHandler.obtainMessage(MSG_SUCCESS, message).sendToTarget();
						} catch (JSONException | IOException e) {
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
		    	
		    }catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	};
	
	/**
	 * Created with the no-argument constructor while the activity is built, so it is tied to that
	 * thread's Looper and runs handleMessage on the main thread.
	 */
	private Handler mHandler = new Handler() {
		@SuppressLint("ShowToast") public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			case MSG_SUCCESS:
				ProgressBarUtils.cancel();
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
				try {
					// Each key is removed and then put, so an old value never survives a login.
					SharedPreferencesUtils.remove(LoginActivity.this,"loginState");//登录信息
					SharedPreferencesUtils.put(LoginActivity.this, "loginState", data.toString().trim());
					// The account type decides where each key comes from: for a phone number,
					// "phone" is the typed text and "username" comes from data; otherwise
					// "username" is the typed text and "phone" comes from data's "tel1".
					if(ValidateUtils.isPhone(edit_username.getText().toString().trim())){
						SharedPreferencesUtils.remove(LoginActivity.this,"phone");//登录手机号码
						SharedPreferencesUtils.put(LoginActivity.this, "phone",edit_username.getText().toString().trim());
						
						SharedPreferencesUtils.remove(LoginActivity.this,"username");//用户名
						try {
							SharedPreferencesUtils.put(LoginActivity.this, "username",data.get("username").toString().trim());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else {
						SharedPreferencesUtils.remove(LoginActivity.this,"username");//用户名
						SharedPreferencesUtils.put(LoginActivity.this, "username",edit_username.getText().toString().trim());
						SharedPreferencesUtils.remove(LoginActivity.this,"phone");//登录手机号码
						try {
							SharedPreferencesUtils.put(LoginActivity.this, "phone",data.get("tel1").toString().trim());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					// Stores the typed password, trimmed.
					SharedPreferencesUtils.remove(LoginActivity.this,"password");//登录密码
					SharedPreferencesUtils.put(LoginActivity.this, "password",edit_password.getText().toString().trim());
					try {
						// A "u_type" of "1" stores "nickname"; any other value stores
						// "companyname" from "chinese_name1".
						if(data.getString("u_type").equals("1"))
						{
							SharedPreferencesUtils.remove(LoginActivity.this,"nickname");//用户昵称
							SharedPreferencesUtils.put(LoginActivity.this, "nickname",data.getString("nickname"));
						}else {
							SharedPreferencesUtils.remove(LoginActivity.this,"companyname");//公司名称
							SharedPreferencesUtils.put(LoginActivity.this, "companyname",data.getString("chinese_name1"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				
				// The activity finishes 2000 ms after success, on a new Handler tied to the main
				// thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 2000);
				break;
			case MSG_FAILURE:
				ProgressBarUtils.cancel();
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
  	/**
  	 * Tests in order: an empty trimmed account, an empty trimmed password, then the agreement box.
  	 * The first failure shows its own toast and returns false, so only one message appears per
  	 * tap.
  	 */
  	private boolean Check()
  	{
  		String edt_phone = edit_username.getText().toString().trim();
  		String edt_password1 = edit_password.getText().toString().trim();
  		if (ValidateUtils.isEmpty(edt_phone)) {
  			Toast.makeText(this, "手机号不可为空", Toast.LENGTH_SHORT).show();
  			
  			return false;
  		}else {
  			if (ValidateUtils.isEmpty(edt_password1)) {
  				Toast.makeText(this, "密码不可为空", Toast.LENGTH_SHORT).show();
  				return false;
  			}
		}
  		if (!isAgree) {
			
  			Toast.makeText(this, "请阅读并同意用户服务协议和隐私政策", Toast.LENGTH_SHORT).show();
  			return false;
		}
  		return true;
  	}
	
	/**
	 * 加密算法 
	 */
    public static String md5(String string) {
        // Null or empty input returns "" without hashing.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset, so non-ASCII passwords hash according
            // to that charset.
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // Each byte is masked to 0..255 and padded to two hex digits, so 0x0A becomes "0a"
                // and -1 becomes "ff". The result is always 32 lowercase hex chars.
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
        // Reached only if MD5 is unavailable.
        return "";
    }

	/**
	 * Returns the app's versionName, or "" if the package lookup throws.
	 */
	public static String getVerName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}

	/**
	 * Span that opens the privacy policy page in WebViewActivity; it uses the outer activity, not
	 * the stored context, to start it.
	 */
	private class PrivateClickText extends ClickableSpan {

		private Context context;

		public PrivateClickText(LoginActivity context) {

			this.context = context;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Draws the span blue and underlined in place of the theme's link color.
			ds.setColor(Color.BLUE);
			ds.setUnderlineText(true);

		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(LoginActivity.this,WebViewActivity.class);
			String url = "http://api.example/appfalv.php";
			intent.putExtra("url", url);
			intent.putExtra("img_url", "隐私政策");
			intent.putExtra("title", "隐私政策");
			intent.putExtra("id", "");
			startActivity(intent);
			 
		}

	}

	/**
	 * Span that opens the user agreement page in WebViewActivity, built the same way as
	 * PrivateClickText.
	 */
	private class UserClickText extends ClickableSpan {

		private Context context;

		public UserClickText(LoginActivity context) {
			this.context = context;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(Color.BLUE);
			ds.setUnderlineText(true);
		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(LoginActivity.this,WebViewActivity.class);
			String url = "http://api.example/apptreaty.php";
			intent.putExtra("url", url);
			intent.putExtra("img_url", "用户协议");
			intent.putExtra("title", "用户协议");
			intent.putExtra("id", "");
			startActivity(intent);
			 
		}

	}
}
