/*
 * Resets an account password through three server calls driven by button clicks. Tapping the code
 * button validates the phone number, starts a 120-second countdown that blocks further taps,
 * records the number and posts a signed request for an SMS code on a worker thread. Tapping submit
 * runs check(), then a worker thread asks the server for a timestamp string and, on code 200,
 * starts a second thread that posts the phone, code and a password hash salted with that
 * timestamp. The final outcome goes to mHandler, which closes the progress dialog, shows the
 * server message and, on success, opens LoginActivity with the number. The code request must come
 * first, since it sets phoneNum and the timestamp sent with the reset.
 */
package com.quarevan.snowexpo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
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

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdActivity extends Activity implements OnClickListener{

	private EditText edit_phone;
	private EditText edit_password, edit_repwd;
	private Button btn_getcode;
	private Button btn_submit;
	private EditText edit_code;
	private ImageView img_back;
	private Intent intent;
	private TextView txt_error;

	private CountDownTimer timer;
	/**
	 * Local time in milliseconds captured when the code request is built and sent again in the
	 * reset body; distinct from timeStamp, which holds the string the server returns.
	 */
	private long timestamp;
	private String getCode = null, message = "", phone = "";
	/**
	 * Number the last code was requested for; check() rejects submission unless the field still
	 * holds this exact number.
	 */
	private String phoneNum = "";
	protected static final int MSG_SUCCESS = 0;
	protected static final int MSG_FAILURE = 1;
	private String recode = null;
	private final int SHOWTIME = 1500;
	private String timeStamp = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpwd);
		init();
	}

	private void init() {
		edit_phone = (EditText) findViewById(R.id.edit_phone);
		edit_password = (EditText) findViewById(R.id.edit_pwd);
		edit_repwd = (EditText) findViewById(R.id.edit_repwd);
		edit_code = (EditText) findViewById(R.id.edit_code);
		btn_getcode = (Button) findViewById(R.id.btn_getcode);
		btn_getcode.setOnClickListener(this);
		txt_error = (TextView) findViewById(R.id.txt_error);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(this);

		// 120000 ms in 1000 ms ticks gives a two-minute lockout on the code button.
		timer = new MyCountDownTimer(120000, 1000);
	}

	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// The label shows whole seconds left, e.g. 119500 ms becomes "119秒"; while it shows
			// seconds, onClick ignores the button because the text matches neither expected label.
			btn_getcode.setText(millisUntilFinished / 1000 + "秒");
			btn_getcode.setClickable(false);
		}

		@Override
		public void onFinish() {
			btn_getcode.setClickable(true);
			btn_getcode.setText("重新获取");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_getcode:
			String txt_getcode = btn_getcode.getText().toString();
			// Acts only when the label is the initial or the retry text, which keeps a second
			// request from starting during the countdown.
			if ("重新获取".equals(txt_getcode) || "获取验证码".equals(txt_getcode)) {
				if (TextUtils.isEmpty(edit_phone.getText().toString())
						|| !ValidateUtils.isPhone(edit_phone.getText()
								.toString())) {
					Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (!NetWorkUtils.isNetworkAvailable(this)) {
					Toast.makeText(this, "当前网络不可用,请检查网络设置",
							Toast.LENGTH_SHORT).show();
				} else {
					// The countdown starts before the request is sent and runs whatever the server
					// replies.
					timer.start();
					sendCheckCode(edit_phone.getText().toString());
				}
			}

			break;

		case R.id.btn_submit:
			txt_error.setVisibility(View.INVISIBLE);
			txt_error.setText(null);
			// Debounces submit so a double tap does not start two reset sequences.
			if (BtnClickUtils.isFastDoubleClick()) {
				ToastCustom.showToast(FindPwdActivity.this, "请勿重复点击", SHOWTIME);
				return;
			}
			if (check()) {
				if (!NetWorkUtils.isNetworkAvailable(this)) {
					Toast.makeText(this, "当前网络不可用,请检查网络设置",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					ProgressBarUtils.create(FindPwdActivity.this, "请求加载中……",
							true);

					try {
						// Network work runs off the main thread; the progress dialog stays up
						// until mHandler cancels it or the timestamp call returns a non-200 code.
						new Thread(getTimeStamp).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			break;

		case R.id.img_back:
			intent = new Intent(this, LoginActivity.class);
			intent.putExtra("phone", phone);
			startActivity(intent);
			this.finish();
			break;
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, writing its message into
	 * txt_error; the code field is only checked for emptiness, its value is judged by the server.
	 */
	private boolean check() {
		txt_error.setText(null);
		txt_error.setVisibility(View.INVISIBLE);
		String Phone = edit_phone.getText().toString().trim();
		String password = edit_password.getText().toString().trim();
		String repassword = edit_repwd.getText().toString().trim();
		String code = edit_code.getText().toString().trim();
		if (TextUtils.isEmpty(Phone)) {
			txt_error.setText("手机号不能为空");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		} else if (!ValidateUtils.isPhone(Phone)) {
			txt_error.setText("手机号格式不正确");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		} else if (!phoneNum.equals(edit_phone.getText().toString().trim())) {
			txt_error.setText("输入手机号与获取验证码不匹配");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		} else if (TextUtils.isEmpty(password)) {
			txt_error.setText("密码不能为空");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		} else if (password.length() < 6 || password.length() > 15) {
			txt_error.setText("密码长度必须在6-15位之间");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		} else if (!repassword.equals(password)) {
			txt_error.setText("两次输入密码不一致");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		} else if (TextUtils.isEmpty(code)) {
			txt_error.setText("验证码不能为空");
			txt_error.setVisibility(View.VISIBLE);
			return false;
		}
		return true;
	}

	/**
	 * Receives the final outcome of the reset sequence; both cases close the progress dialog and
	 * show the message field, but only success navigates to LoginActivity and finishes this
	 * screen.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				ProgressBarUtils.cancel();
				Toast.makeText(FindPwdActivity.this, message, Toast.LENGTH_SHORT)
						.show();
				intent = new Intent(FindPwdActivity.this, LoginActivity.class);
				intent.putExtra("phone", phoneNum);
				startActivity(intent);
				FindPwdActivity.this.finish();
				break;

			case MSG_FAILURE:
				ProgressBarUtils.cancel();
				Toast.makeText(FindPwdActivity.this, message, Toast.LENGTH_SHORT)
						.show();
				break;

			}
		}
	};

	/**
	 * First step of the reset: posts the phone number and user type, and on code 200 stores the
	 * returned data string in timeStamp, which resetPwd needs for hashing.
	 */
	Runnable getTimeStamp = new Runnable() {

		@Override
		public void run() {
			JSONObject jsonbody = new JSONObject();
			try {
				jsonbody.put("CustomAccount1", edit_phone.getText().toString());
				jsonbody.put("UserType", "1");

				OkHttpUtils
						.getInstance()
						.PostWithJson(
								"https://api.expo-service.example/?m=app&c=app_my_data&a=app_login_code",
								jsonbody.toString(), new MyCallBack() {

									@Override
									public void onSuccess(Response response) {
										try {
											String result = response.body()
													.string();
											JSONObject jsonObject = new JSONObject(
													result);
											String recode = jsonObject
													.getString("code");
											if (recode.equals("200")) {
												// 获取到时间戳
												timeStamp = jsonObject
														.getString("data");
												try {
													// The reset call is started only after timeStamp is
													// set, because resetPwd reads it when building the
													// hash.
													new Thread(resetPwd)
															.start();
												} catch (Exception e) {
													e.printStackTrace();
												}

											} else {
												ProgressBarUtils.cancel();
												Toast.makeText(
														FindPwdActivity.this,
														"登录出错,请稍后重试",
														Toast.LENGTH_SHORT)
														.show();
											}
										} catch (JSONException e) {
											onFailure(response.request(), e);
										} catch (IOException e) {
											onFailure(response.request(), e);
										}
									}

									@Override
									public void onLoadingBefore(Request request) {

									}

									@Override
									public void onFailure(Request request,
											Exception e) {
										message = "请求出错,请稍后重试";
										mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
									}

									@Override
									public void onError(Response response) {
										onFailure(response.request(), null);
									}
								});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Second step of the reset: sends the phone, the hashed password, the code-request timestamp
	 * and the entered SMS code, then reports code 200 as MSG_SUCCESS and anything else as
	 * MSG_FAILURE with the server's message.
	 */
	Runnable resetPwd = new Runnable() {

		@Override
		public void run() {
			JSONObject jsonbody = new JSONObject();
			try {
				jsonbody.put("CustomAccountTmp", edit_phone.getText().toString());
				// 实际加密形式：pwd=md5(md5(123456)+timestamp)
				String temp = md5(md5(edit_password.getText().toString())
						+ timeStamp);
				jsonbody.put("CIPwdTmp", temp);
				jsonbody.put("UserType", "1");
				jsonbody.put("from", "3");
				jsonbody.put("timestamp", timestamp);
				jsonbody.put("chkcode", edit_code.getText().toString());
				OkHttpUtils.getInstance().PostWithJson("https://api.expo-service.example/?m=app&c=app_my_data&a=app_forget",jsonbody.toString(), new MyCallBack() {
									@Override
									public void onLoadingBefore(Request request) {
									}
									
									@Override
									public void onFailure(Request request, Exception e) {
										message = "请求出错,请稍后重试";
										mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
									}
									
									@Override
									public void onError(Response response) {
										onFailure(response.request(), null);
									}
									@Override
									public void onSuccess(Response response) {
										System.out.println("修改密码成功");
										try {
											String result = response.body().string();
											final JSONObject jsonObjc = new JSONObject(result);
											recode = jsonObjc.getString("code");
											// The server's message is stored before the branch so
											// mHandler shows it for both outcomes.
											message = jsonObjc.getString("message");
											if ("200".equals(recode)) {
												mHandler.obtainMessage(MSG_SUCCESS, message).sendToTarget();
												
											} else{
												mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();	
											}
										} catch (JSONException e) {
											onFailure(response.request(), e);
										} catch (IOException e) {
											onFailure(response.request(), e);
										}
										
									}
								});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops onTick from updating the button after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

	// 获取验证码
	private void sendCheckCode(String phone) {
		// Records the number before starting the request so check() can later match the submitted
		// number against it.
		phoneNum = phone;
		try {
			new Thread(getChkcode).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Runnable getChkcode = new Runnable() {
		@Override
		public void run() {
			JSONObject jsonbody = new JSONObject();
			try {
				jsonbody.put("tel", phoneNum);
				// The same millisecond value goes into both the body and the signature, and is
				// kept for the later reset request.
				timestamp = System.currentTimeMillis();
				jsonbody.put("timestamp",
						String.valueOf(timestamp));
				// nextInt(2) + 1 yields 1 or 2; the value is sent as signType and selects which of
				// the two string layouts is hashed into sign.
				int rand = new Random().nextInt(2) + 1;
				jsonbody.put("signType", String.valueOf(rand));
				if (rand == 1) {
					jsonbody.put("sign", md5("tel=" + phoneNum + "&timestamp=" + timestamp + "&tel=" + phoneNum
									+ "&signType=1"));
				} else {
					jsonbody.put("sign", md5("timestamp=" + timestamp + "&tel=" + phoneNum + "&timestamp="
									+ timestamp + "&signType=" + rand));
				}
				jsonbody.put("from", "3");
				OkHttpUtils.getInstance().PostWithJson("https://api.expo-service.example/?m=app&c=app_my_data&a=app_forget_chkcode",jsonbody.toString(), new MyCallBack() {
									@Override
									public void onLoadingBefore(Request request) {
									}

									@Override
									public void onFailure(Request request, Exception e) {
									}

									@Override
									public void onError(Response response) {
									}
									
									@Override
									public void onSuccess(Response response) {
										System.out.println("获取验证码成功");
											try {
											String result = response.body().string();
											Log.e("1233", result);
											JSONObject answer = new JSONObject(result);
											// Failure, error and parse exceptions are all ignored
											// in this call, so the only feedback is the toast
											// shown for a parsed reply.
											if ("200".equals(answer.getString("code"))) {
												Toast toast = Toast.makeText(
														FindPwdActivity.this,
														"请输入接收到的短信验证码",
														Toast.LENGTH_SHORT);
												toast.setGravity(Gravity.CENTER,
														0, 0);
												toast.show();
											} else {
												Toast.makeText(FindPwdActivity.this, answer.getString("message"),
														Toast.LENGTH_SHORT).show();
											}
										} catch (IOException e) {
										} catch (JSONException e) {
										}
										
									}
								});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * MD5加密
	 */
	public static String md5(String str) {
		// Empty or null input returns an empty string rather than a hash; the same is returned if
		// the MD5 algorithm is unavailable.
		if (TextUtils.isEmpty(str)) {
			return "";
		}
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(str.getBytes());
			String result = "";
			for (byte b : bytes) {
				// Masking with 0xff turns negative bytes into 0–255 and single digits are padded,
				// so each byte gives two lowercase hex characters, e.g. -1 becomes "ff" and 10
				// becomes "0a", for 32 characters in total.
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
}
