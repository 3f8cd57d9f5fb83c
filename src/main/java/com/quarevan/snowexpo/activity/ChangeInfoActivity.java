/*
 * Lets a logged-in user edit one profile field, named by the "key" extra, and sends it to the
 * server. Tapping the title's right button first asks the server for a timestamp (getTimeStamp),
 * and on code "200" starts getChangeInfo, which builds old/new JSON and posts the update. Results
 * come back to mHandler, which shows a toast and, on success, sets an activity result code per key
 * and finishes. For the phone-binding key, a locally generated check code is posted with the
 * number first (getChkcode), and MyCountDownTimer locks the request button for 120 seconds.
 */
package com.quarevan.snowexpo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.utils.NetWorkUtils;
import com.quarevan.snowexpo.utils.OkHttpUtils;
import com.quarevan.snowexpo.utils.SharedPreferencesUtils;
import com.quarevan.snowexpo.utils.ValidateUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks; the background Runnables write shared fields (getCode, phoneNum,
 * timeStamp, recode, message, data, errmessage) that later steps and mHandler read.
 */
public class ChangeInfoActivity extends Activity implements View.OnClickListener {

	private ImageView img_title_left;
	private TextView txt_title_left;
	private TextView txt_title;
	private TextView txt_title_right;
	private TextView changeitem;
	private EditText changeinfo;
	private EditText edit_chkcode;
	private TextView txt_chkcode;
	private Button btn_getcode;
	/**
	 * Number the last check code was sent to; the phone-binding update is refused unless the field
	 * still holds this exact number.
	 */
	private String phoneNum = "";

	/**
	 * Field label passed in by the caller; it picks the JSON fields to send, the result code to
	 * return, and whether the check-code views are shown.
	 */
	private String key;
	/**
	 * Current value from the caller, shown as the input hint and returned unchanged when the user
	 * backs out.
	 */
	private String value;
	private Intent intentback;
	private String username = null;
	private String userpwd = null;
	private String u_type = null;
	/**
	 * Filled from the update response; if parsing fails they keep their previous values, which
	 * start as "".
	 */
	private String recode = "";
	private String message = "";
	private String data = "";
	/**
	 * Six-digit-or-shorter code made in sendCheckCode and compared with what the user types.
	 */
	private String getCode = "";// 获取的验证码
	/**
	 * Filled by getTimeStamp from the "data" of a "200" response and mixed into the password hash
	 * in getChangeInfo.
	 */
	private String timeStamp = "";// 登录时间戳
	private JSONObject jsoLogin;
	/**
	 * Text shown by the MSG_FAILURE branch; each failure path sets it before sending the message.
	 */
	private String errmessage;
	/**
	 * Created only for the phone-binding key, so only that screen's button can start it.
	 */
	private CountDownTimer timer;

	protected static final int MSG_SUCCESS = 0;
	protected static final int MSG_FAILURE = 1;

	/**
	 * Created while the activity is constructed on the main thread, so its messages run there and
	 * may touch views and call setResult/finish.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				// 下面处理成功消息的代码
				// 执行成功后, 自动关闭该界面
				Toast.makeText(ChangeInfoActivity.this, message, Toast.LENGTH_SHORT).show();
				// Carries the server's "data" back as "changeInfo"; keys map to result codes 1000
				// to 1008 in the order listed below.
				intentback = new Intent();
				intentback.putExtra("changeInfo", data);
				if (key.equals("真实姓名:")) {
					setResult(1000, intentback);
				}
				if (key.equals("用户昵称:")) {
					setResult(1001, intentback);
				}
				if (key.equals("用户邮箱:")) {
					setResult(1002, intentback);
				}
				if (key.equals("用户地址:")) {
					setResult(1003, intentback);
				}
				if (key.equals("手机绑定:")) {// 手机绑定更改，本地数据同步更改
					// The stored "phone" preference is replaced only when the returned data looks
					// like a phone number; the result is set either way.
					if(ValidateUtils.isPhone(data)){
						try {
							SharedPreferencesUtils.remove(ChangeInfoActivity.this, "phone");
							SharedPreferencesUtils.put(ChangeInfoActivity.this, "phone", data);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
					setResult(1004, intentback);
				}
				if (key.equals("公司名称:")) {
					setResult(1005, intentback);
				}
				if (key.equals("联系人员:")) {
					setResult(1006, intentback);
				}
				if (key.equals("联系方式:")) {
					setResult(1007, intentback);
				}
				if (key.equals("公司地址:")) {
					setResult(1008, intentback);
				}
				// Leaves two seconds for the toast before closing, so the caller gets the result
				// set above.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 2000);
				break;
			case MSG_FAILURE:
				// 下面处理失败消息的代码
				Toast.makeText(ChangeInfoActivity.this, errmessage, Toast.LENGTH_SHORT).show();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changeinfo);
		try {
			// Login state is a JSON string; if it is missing ("" default) or malformed the
			// exception is swallowed and username and u_type stay null.
			String loginState = (String) SharedPreferencesUtils.get(ChangeInfoActivity.this, "loginState", "");
			jsoLogin = new JSONObject(loginState);
			username = jsoLogin.getString("username");
			u_type = jsoLogin.getString("u_type");
		} catch (JSONException e1) {
		}
		// Plain stored password; getChangeInfo hashes it together with the server timestamp before
		// sending.
		userpwd = (String) SharedPreferencesUtils.get(ChangeInfoActivity.this, "password", "");// 密码
		init();
	}


	private void init() {
		img_title_left = (ImageView) findViewById(R.id.img_title_left);
		img_title_left.setOnClickListener(this);
		txt_title_left = (TextView) findViewById(R.id.txt_title_left);
		txt_title_left.setOnClickListener(this);
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("个人资料");
		txt_title_right = (TextView) findViewById(R.id.txt_title_right);
		txt_title_right.setText("确定");
		txt_title_right.setVisibility(View.VISIBLE);
		txt_title_right.setOnClickListener(this);
		changeitem = (TextView) findViewById(R.id.txt_changeitem);
		changeinfo = (EditText) findViewById(R.id.edit_changeinfo);
		edit_chkcode = (EditText) findViewById(R.id.edit_chkcode);
		txt_chkcode = (TextView) findViewById(R.id.txt_chkcode);
		btn_getcode = (Button) findViewById(R.id.btn_getcode);
		btn_getcode.setOnClickListener(this);
		LinearLayout LL_chkcode = (LinearLayout) findViewById(R.id.LL_chkcode);

		// key must be present, since the next comparisons call key.equals.
		Intent intent = getIntent();
		key = intent.getStringExtra("key");
		value = intent.getStringExtra("value");
		changeitem.setText(key);
		changeinfo.setHint(value);
		// Phone binding overrides the passed label and hint and reveals the check-code row.
		if(key.equals("手机绑定:")){// 手机绑定时显示验证码输入区域
			txt_title.setText("换绑手机");
			changeitem.setText("手机号:");
			changeinfo.setHint("请输入11位手机号");
			edit_chkcode.setHint("请输入验证码");
			LL_chkcode.setVisibility(View.VISIBLE);
			edit_chkcode.setVisibility(View.VISIBLE);
			txt_chkcode.setVisibility(View.VISIBLE);
			btn_getcode.setVisibility(View.VISIBLE);
			// 120000 ms counted in 1000 ms ticks, so the button shows 119秒, 118秒, and so on down
			// to the finish text.
			timer = new MyCountDownTimer(120000 * 1, 1000);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_left:
		case R.id.txt_title_left:
			// Backing out returns the original value with RESULT_OK, so the caller can tell it
			// apart from the 1000+ success codes.
			getIntent().putExtra("changeInfo", value);
			setResult(RESULT_OK, getIntent());
			finish();
			break;
		case R.id.btn_getcode:// 获取手机验证码
			String getcheckcode = btn_getcode.getText().toString();
			// While the timer runs the button text is a countdown, so this check also blocks
			// repeat requests until onFinish sets "重新获取".
			if ("重新获取".equals(getcheckcode) || "获取验证码".equals(getcheckcode)) {
				if (TextUtils.isEmpty(changeinfo.getText().toString()) || !ValidateUtils.isPhone(changeinfo.getText().toString())) {
					Toast.makeText(ChangeInfoActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}else{
					// 查询网络
					if (NetWorkUtils.isNetworkAvailable(ChangeInfoActivity.this)) {
						// Timer starts before the request goes out, so the lock applies even if
						// the send fails.
						timer.start();
						String enterphoneNum = changeinfo.getText().toString();
						sendCheckCode(enterphoneNum);
					} else {
						Toast.makeText(ChangeInfoActivity.this, "当前网络不可用,请检查网络设置", Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case R.id.txt_title_right:// 发送获取时间戳请求，获取结果后，发送修改个人资料请求
			if (ValidateUtils.isEmpty(changeinfo.getText().toString())) {
				if(key.equals("手机绑定:")){
					// The label is trimmed of its trailing colon: "手机号:" keeps 3 characters, and a
					// 4-character label such as "真实姓名:" keeps 4.
					Toast.makeText(ChangeInfoActivity.this, changeitem.getText().toString().substring(0, 3) + "不能为空", Toast.LENGTH_SHORT).show();
				}else{
						Toast.makeText(ChangeInfoActivity.this, changeitem.getText().toString().substring(0, 4) + "不能为空", Toast.LENGTH_SHORT).show();
				}
			} else {
				try {
					// 查询网络
					if (NetWorkUtils.isNetworkAvailable(ChangeInfoActivity.this)) {
						// Starts the two-step chain; the update itself is posted only after the
						// timestamp response arrives.
						new Thread(getTimeStamp).start();
					} else {
						Toast.makeText(ChangeInfoActivity.this, "当前网络不可用,请检查网络设置", Toast.LENGTH_SHORT).show();
					}
					// 隐藏软键盘
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}

	// 获取手机验证码
	private void sendCheckCode(String enterphoneNum) {
		// nextInt(999999) gives 0 to 999998 with no zero padding, e.g. 4821 becomes "4821", so the
		// user must type it exactly that way.
		getCode = String.valueOf(new SecureRandom().nextInt(999999));// 返回一个0（包括）到999999（不包括）的随机整数
		this.phoneNum = enterphoneNum;
		try {
			// getChkcode reads phoneNum and getCode from the fields just set, so they must be
			// assigned before the thread starts.
			new Thread(getChkcode).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Runnable getChkcode = new Runnable() {
		@Override
		public void run() {
			String url = "http://api.example/?m=app&c=app_my_data&a=app_unbind_chkcode";
			JSONObject jsonTwo = new JSONObject();
			try {
				// The server receives both the number and the code to deliver by SMS; the code is
				// also kept in getCode for the local comparison.
				jsonTwo.put("tel", phoneNum);// 手机号
				jsonTwo.put("chkcode", getCode);// 验证码

				OkHttpUtils.getInstance().PostWithJson(url, jsonTwo.toString(), new OkHttpUtils.MyCallBack() {

					@Override
					public void onSuccess(Response response) {
						System.out.println("获取验证码成功");
						// The toast appears only when this string is non-empty; errors and
						// failures are ignored by the empty callbacks below.
						String responseBody = response.body().toString();
						if (!TextUtils.isEmpty(responseBody)) {
							Toast toast = Toast.makeText(ChangeInfoActivity.this, "请输入接收到的短信验证码", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}

					@Override
					public void onError(Response response) {
					}

					@Override
					public void onFailure(Request request, Exception e) {

					}

					@Override
					public void onLoadingBefore(Request request) {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable getTimeStamp = new Runnable() {
		@Override
		public void run() {
			// 获取时间戳
			String url = "http://api.example/?m=app&c=app_my_data&a=app_login_code";
			JSONObject jsonOne = new JSONObject();
			try {
				// Asks for a login timestamp for this account; u_type "1" sends UserType "1", any
				// other value sends "2".
				jsonOne.put("CustomAccount1", username);
				if (u_type.equals("1")) {// 个人
					jsonOne.put("UserType", "1");
				} else {
					jsonOne.put("UserType", "2");
				}

				OkHttpUtils.getInstance().PostWithJson(url, jsonOne.toString(), new OkHttpUtils.MyCallBack() {

					@Override
					public void onSuccess(Response response) {
						System.out.println("获取验证码成功");
						String requestCodeReuslt;
						try {
							requestCodeReuslt = response.body().string();
							JSONObject answer = new JSONObject(requestCodeReuslt);
							// A local variable; the recode field used by the update step is left
							// untouched here.
							String recode = answer.getString("code");
							if (recode.equals("200")) {
								// Stored before the update thread starts, so getChangeInfo always
								// sees the timestamp from this response.
								timeStamp = answer.getString("data");
								try {
									// 发送修改个人资料请求
									new Thread(getChangeInfo).start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								Toast.makeText(ChangeInfoActivity.this, "登录出错,请稍后重试", Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							// Parse and read errors are routed to onFailure, so the user sees the
							// same retry toast as for a network failure.
							onFailure(response.request(), e);
						} catch (IOException e1) {
							onFailure(response.request(), e1);
						}
					}

					@Override
					public void onError(Response response) {
						onFailure(response.request(), null);
					}

					@Override
					public void onFailure(Request request, Exception e) {
						Toast.makeText(ChangeInfoActivity.this, "登录出错,请稍后重试", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onLoadingBefore(Request request) {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable getChangeInfo = new Runnable() {
		@Override
		public void run() {
			// 修改个人资料
			String url;
			// Personal accounts ("1") post to the per_data1 endpoint; all others post to per_data2
			// with company field names.
			if (u_type.equals("1")) {
				url = "http://api.example/?m=app&c=app_my_data&a=app_update_per_data1";
			} else {
				url = "http://api.example/?m=app&c=app_my_data&a=app_update_per_data2";
			}

			JSONObject jsontwo = new JSONObject();
			try {
				JSONObject jsonNew = new JSONObject();
				JSONObject jsonOld = new JSONObject();
				jsonOld.put("CustomAccountNickname", username);// 昵称
				// Double hash: md5 of the password, then md5 of that hex string with the timestamp
				// appended; an empty password hashes to "" at the first step.
				String encryptedPwd = md5(userpwd);// 密码md5加密
				encryptedPwd = md5(encryptedPwd + timeStamp);
				jsonOld.put("CustomPwd1", encryptedPwd);// 密码
				// newPersonMessage
				if (changeinfo.getText().toString().length() != 0) {
					if (u_type.equals("1")) {
						// 个人资料
						if (key.equals("真实姓名:")) {
							jsonNew.put("realname", changeinfo.getText().toString());
							jsonNew.put("nickname", "");
							jsonNew.put("email", "");
							jsonNew.put("address", "");
							jsonNew.put("image", "");
							jsonNew.put("tel1", "");
						}
						if (key.equals("用户昵称:")) {
							jsonNew.put("realname", "");
							jsonNew.put("nickname", changeinfo.getText().toString());
							jsonNew.put("email", "");
							jsonNew.put("address", "");
							jsonNew.put("image", "");
							jsonNew.put("tel1", "");
						}
						if (key.equals("用户邮箱:")) {
							// Failed format checks post MSG_FAILURE and leave jsonNew empty, which
							// stops the request further down.
							if (ValidateUtils.isEmail(changeinfo.getText().toString())) {
								jsonNew.put("realname", "");
								jsonNew.put("nickname", "");
								jsonNew.put("email", changeinfo.getText().toString());
								jsonNew.put("address", "");
								jsonNew.put("image", "");
								jsonNew.put("tel1", "");
							} else {
								System.out.println("邮箱格式不正确");
								errmessage = "邮箱格式不正确";
								mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();
							}
						}
						if (key.equals("用户地址:")) {
							jsonNew.put("realname", "");
							jsonNew.put("nickname", "");
							jsonNew.put("email", "");
							jsonNew.put("address", changeinfo.getText().toString());
							jsonNew.put("image", "");
							jsonNew.put("tel1", "");
						}
						if (key.equals("手机绑定:")) {
							// Phone binding requires, in order, a valid number, a non-empty code,
							// a code equal to getCode, and the same number the code was sent to.
							if (ValidateUtils.isPhone(changeinfo.getText().toString())) {
								if (TextUtils.isEmpty(edit_chkcode.getText().toString())) {// 验证码不能为空
									System.out.println("验证码不能为空");
									errmessage = "验证码不能为空";
									mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();
								} else if (!getCode.equals(edit_chkcode.getText().toString())) {
									System.out.println("验证码错误");
									errmessage = "验证码错误";
									mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();
								} else if (!phoneNum.equals(changeinfo.getText().toString())) {
									System.out.println("手机号与验证码不匹配");
									errmessage = "手机号与验证码不匹配";
									mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();
								} else {
									jsonNew.put("realname", "");
									jsonNew.put("nickname", "");
									jsonNew.put("email", "");
									jsonNew.put("address", "");
									jsonNew.put("image", "");
									jsonNew.put("tel1", changeinfo.getText().toString());
								}
							} else {
								System.out.println("手机号格式不正确");
								errmessage = "手机号格式不正确";
								mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();
							}
						}
					} else {
						// 公司资料
						if (key.equals("公司名称:")) {
							jsonNew.put("chinese_name1", changeinfo.getText().toString());
							jsonNew.put("name1", "");
							jsonNew.put("tel2", "");
							jsonNew.put("sp_address1", "");
							jsonNew.put("image", "");
							jsonNew.put("tel1", "");
						}
						if (key.equals("联系人员:")) {
							jsonNew.put("chinese_name1", "");
							jsonNew.put("name1", changeinfo.getText().toString());
							jsonNew.put("tel2", "");
							jsonNew.put("sp_address1", "");
							jsonNew.put("image", "");
							jsonNew.put("tel1", "");
						}
						if (key.equals("联系方式:")) {
							jsonNew.put("chinese_name1", "");
							jsonNew.put("name1", "");
							jsonNew.put("tel2", changeinfo.getText().toString());
							jsonNew.put("sp_address1", "");
							jsonNew.put("image", "");
							jsonNew.put("tel1", "");
						}
						if (key.equals("公司地址:")) {
							jsonNew.put("chinese_name1", "");
							jsonNew.put("name1", "");
							jsonNew.put("tel2", "");
							jsonNew.put("sp_address1", changeinfo.getText().toString());
							jsonNew.put("image", "");
							jsonNew.put("tel1", "");
						}
						if (key.equals("手机绑定:")) {
							if (ValidateUtils.isPhone(changeinfo.getText().toString())) {
								if (TextUtils.isEmpty(edit_chkcode.getText().toString())) {// 验证码不能为空
									System.out.println("验证码不能为空");
									errmessage = "验证码不能为空";
									mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();
								} else if (!getCode.equals(edit_chkcode.getText().toString())) {
									System.out.println("验证码错误");
									errmessage = "验证码错误";
									mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();
								} else if (!phoneNum.equals(changeinfo.getText().toString())) {
									System.out.println("手机号与验证码不匹配");
									errmessage = "手机号与验证码不匹配";
									mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();
								} else {
									jsonNew.put("chinese_name1", "");
									jsonNew.put("name1", "");
									jsonNew.put("tel2", "");
									jsonNew.put("sp_address1", "");
									jsonNew.put("image", "");
									jsonNew.put("tel1", changeinfo.getText().toString());
								}
							} else {
								System.out.println("手机号格式不正确");
								errmessage = "手机号格式不正确";
								mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();
							}
						}
					}
					// Also catches a key that has no branch for this account type, e.g. a company
					// label on a personal account.
					if (jsonNew.length() == 0) {// 本地校验未通过，已提示，不再提交
						return;
					}
					// Body shape: newPersonMessage holds the edited fields, oldPersonMessage holds
					// the account name and hashed password.
					jsontwo.put("newPersonMessage", jsonNew);
					jsontwo.put("oldPersonMessage", jsonOld);

					OkHttpUtils.getInstance().PostWithJson(url, jsontwo.toString(), new OkHttpUtils.MyCallBack() {

						@Override
						public void onSuccess(Response response) {
							String requestChangeInfoReuslt;
							try {
								System.out.println("获取修改个人资料成功");
								requestChangeInfoReuslt = response.body().string();
								JSONObject jsonChangeInfo = new JSONObject(requestChangeInfoReuslt);
								// Any parse exception is swallowed, so the check below falls back
								// to the recode left by an earlier response, or "".
								recode = jsonChangeInfo.getString("code");
								message = jsonChangeInfo.getString("message");
								data = jsonChangeInfo.getString("data");
							} catch (Exception e) {
							}
							// On "200" the success handler reads message and data from the fields
							// set just above.
							if ("200".equals(recode)) {
								mHandler.obtainMessage(MSG_SUCCESS, message).sendToTarget();
							} else {
								errmessage = message;
								mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();
							}
						}

						@Override
						public void onError(Response response) {
						}

						@Override
						public void onFailure(Request request, Exception e) {

						}

						@Override
						public void onLoadingBefore(Request request) {
						}
					});
				} else {
					// Unreachable from the confirm button, which already rejects empty input
					// before starting the chain.
					errmessage = "请输入修改信息";
					mHandler.obtainMessage(MSG_FAILURE, errmessage).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	// md5 加密
	public static String md5(String content) {
		// Null or empty input returns "" instead of a digest.
		if (TextUtils.isEmpty(content)) {
			return "";
		}

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that encoding.
			byte[] result = digest.digest(content.getBytes());
			StringBuffer sb = new StringBuffer();
			// 把每一个byte做一个与运算 0xff;
			for (byte b : result) {
				// 与运算
				int number = b & 0xff;
				// toHexString drops a leading zero, e.g. 0x0a gives "a", so the check below pads
				// it to "0a" and the output is always 32 hex characters.
				String str = Integer.toHexString(number);
				if (str.length() == 1) {
					sb.append("0");
				}
				sb.append(str);
			}
			// 标准的md5加密后的结果
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Any JVM is required to provide MD5, so this branch is not expected to run.
			return "";
		}
	}

	// 设置倒计时常量
	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors the seconds, e.g. 119600 ms remaining shows 119秒.
			btn_getcode.setText(millisUntilFinished / 1000L + "秒");
			// Reapplied on every tick so the button stays disabled for the whole countdown.
			btn_getcode.setClickable(false);
		}

		@Override
		public void onFinish() {
			// The finish text is one of the two labels onClick accepts, which re-enables
			// requesting a code.
			btn_getcode.setClickable(true);
			btn_getcode.setText("重新获取");
		}
	}

}
