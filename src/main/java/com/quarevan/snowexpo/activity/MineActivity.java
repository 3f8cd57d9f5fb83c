/*
 * Shows the signed-in user's profile and lets them edit it, change their avatar or cancel their
 * account. onCreate reads the saved login state, then a worker thread fetches a server time stamp.
 * That callback starts either the profile load (getMine) or the avatar upload (getChangeIcon),
 * depending on isIcon. The profile JSON is kept in the shared field data, and mHandler fills the
 * inflated rows on the main thread. Row taps open ChangeInfoActivity with request codes 1000 to
 * 1008, whose results update the labels and some preferences. The avatar goes through permission
 * checks, the camera or gallery, and a crop before it is uploaded.
 */
package com.quarevan.snowexpo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.utils.AESUtils;
import com.quarevan.snowexpo.utils.OkHttpUtils;
import com.quarevan.snowexpo.utils.PhotoUtils;
import com.quarevan.snowexpo.utils.ProgressBarUtils;
import com.quarevan.snowexpo.utils.SharedPreferencesUtils;
import com.quarevan.snowexpo.utils.ToastUtils;
import com.quarevan.snowexpo.view.NoteDialog;
import com.quarevan.snowexpo.view.RoundImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields (recode, message, timeStamp, data, isIcon) are written from network callbacks and
 * worker threads and read later by the handler, the click code and onActivityResult.
 */
public class MineActivity extends Activity implements View.OnClickListener {
	/**
	 * Loaded from the "phone" preference in onCreate and reloaded after a phone change with
	 * request code 1004.
	 */
	private String userphone = null;
	private String username = null;
	/**
	 * Saved plain password, hashed together with timeStamp when uploading an avatar.
	 */
	private String userpwd = null;
	/**
	 * "1" selects the personal-account labels, endpoints and request codes; any other value
	 * selects the company fields. init calls equals on it, so it must be set before init runs.
	 */
	private String u_type = null;
	/**
	 * Code and message of the last parsed server reply; MSG_FAILURE toasts message.
	 */
	private String recode = "";
	private String message = "";
	/**
	 * Value returned by the time-stamp request. getChangeIcon is only started from that callback,
	 * after this field is assigned.
	 */
	private String timeStamp = "";
	private TextView txt_title;
	private RelativeLayout relayout_realname, relayout_nickname,
			relayout_phonelock, relayout_address, relayout_logout,relayout_email;
	private TextView realname, nickname, phonelock, address,email;
	private TextView txt_realname, txt_nickname, txt_email, txt_address;
	private ImageView img1_realname, img1_nickname, img1_email, img1_address;
	private RoundImageView img_icon;
	private LinearLayout linear_icon;
	private LinearLayout linear_mine;
	/**
	 * Inflated in init without a parent, so the profile rows stay off screen until the MSG_SUCCESS
	 * branch adds them to linear_mine.
	 */
	private LinearLayout layout;
	// 拍照及裁剪后图片的保存文件
	private File fileUri = new File(Environment.getExternalStorageDirectory()
			.getPath() + "/photo.jpg");
	/**
	 * Crop output file; the crop-result branch decodes both head and bighead from it.
	 */
	private File fileCropUri = new File(Environment
			.getExternalStorageDirectory().getPath() + "/crop_photo.jpg");
	/**
	 * Crop output size, passed with a 1:1 aspect to PhotoUtils.cropImageUri.
	 */
	private static final int OUTPUT_X = 240;
	private static final int OUTPUT_Y = 240;

	// 图片裁切标记
	private static final int CODE_GALLERY_REQUEST = 160;
	/**
	 * The camera and gallery results both start a crop under CODE_RESULT_REQUEST, and that result
	 * starts the upload.
	 */
	private static final int CODE_CAMERA_REQUEST = 161;
	private static final int CODE_RESULT_REQUEST = 162;

	// android 6.0 以上动态权限的申请
	private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 3;
	/**
	 * Separate codes let onRequestPermissionsResult tell the camera request from the gallery
	 * request.
	 */
	private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 4;
	/**
	 * The what values that mHandler switches on.
	 */
	protected static final int MSG_SUCCESS = 0;
	protected static final int MSG_FAILURE = 1;
	protected static final int LOGOUT_SUCCESS = 2;

	private Intent intent;
	/**
	 * Directory where setPicToView writes head.jpg.
	 */
	private static String path = "/sdcard/myHead/";// sd路径
	/**
	 * Decoded from the crop file, shown as a round bitmap and uploaded as "image".
	 */
	private Bitmap head;// 头像Bitmap
	/**
	 * A second decode of the same crop file, uploaded as "image2".
	 */
	private Bitmap bighead;// 头像Bitmap
	private Uri cropImageUri;
	private Uri imageUri;
	private JSONObject jsoLogin;
	/**
	 * false sends the next time stamp on to the profile load; true sends it to the avatar upload.
	 * The crop result sets it, and onCreate resets it.
	 */
	private Boolean isIcon = false;
	/**
	 * Built during activity construction, so it runs on the main thread and may touch views;
	 * worker threads reach the UI only by sending it messages.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				ProgressBarUtils.cancel();
				img_icon.setVisibility(View.VISIBLE);
				try {
					// The downloaded avatar replaces the icon only when the profile has an image
					// path and a bitmap arrived; after a download IOException obj is null and the
					// current icon stays.
					if (!data.getString("image").equals("") && msg.obj != null) {
						img_icon.setImageBitmap((Bitmap) msg.obj);
					}
					if (u_type.equals("1")) {
						realname.setText(data.getString("realname"));
						nickname.setText(data.getString("nickname"));
						email.setText(data.getString("email"));
						address.setText(data.getString("address"));
						// Masks the middle of the phone number: "13812345678" becomes "138" +
						// "****" + "5678". The value needs at least 7 characters for substring(7).
						phonelock.setText(data.getString("tel1").substring(0, 3)
								+ "****"
								+ data.getString("tel1").substring(7,
										data.getString("tel1").length()));
					} else {
						// Company accounts reuse the same four rows for company name, contact,
						// contact phone and address; the phone row is not filled here.
						realname.setText(data.getString("chinese_name1"));
						nickname.setText(data.getString("name1"));
						email.setText(data.getString("tel2"));
						address.setText(data.getString("sp_address1"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Attaches the rows only now that they hold data.
				linear_mine.addView(layout);
				break;
			case MSG_FAILURE:
				Toast.makeText(MineActivity.this, message, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine);
		try {
			// The login state is a JSON string; if it cannot be parsed, the catch leaves username
			// and u_type null.
			String loginState = (String) SharedPreferencesUtils.get(this, "loginState", "");
			jsoLogin = new JSONObject(loginState);
			username = jsoLogin.getString("username");
			u_type = jsoLogin.getString("u_type");
		} catch (JSONException e1) {
		}
		userphone = (String) SharedPreferencesUtils.get(this, "phone", "");
		userpwd = (String) SharedPreferencesUtils.get(this, "password", "");
		// Must follow the u_type read, because init branches on it.
		init();
		// The progress dialog is cancelled by the MSG_SUCCESS branch or by a time-stamp failure.
		ProgressBarUtils.create(this, "加载中……", true);
		isIcon = false;
		try {
			// Starts the chain time stamp → getMine; isIcon was just cleared.
			new Thread(getTimeStamp).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() {
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("个人信息");
		img_icon = (RoundImageView) findViewById(R.id.img_icon);
		img_icon.setOnClickListener(this);
		linear_mine = (LinearLayout) findViewById(R.id.linear_mine);
		linear_icon = (LinearLayout) findViewById(R.id.linear_icon);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is passed, so the inflated tree is detached until the handler adds it.
		layout = (LinearLayout) inflater.inflate(R.layout.mine, null);

		relayout_realname = (RelativeLayout) layout
				.findViewById(R.id.relayout_realname);
		relayout_nickname = (RelativeLayout) layout
				.findViewById(R.id.relayout_nickname);
		relayout_email = (RelativeLayout) layout
				.findViewById(R.id.relayout_email);
		relayout_address = (RelativeLayout) layout
				.findViewById(R.id.relayout_address);
		relayout_logout = (RelativeLayout) layout
				.findViewById(R.id.relayout_logout);
		relayout_phonelock = (RelativeLayout) layout
				.findViewById(R.id.relayout_phonelock);
		relayout_phonelock.setOnClickListener(this);
		phonelock = (TextView) layout.findViewById(R.id.txt1_phonelock);
		relayout_realname.setOnClickListener(this);
		relayout_nickname.setOnClickListener(this);
		relayout_email.setOnClickListener(this);
		relayout_address.setOnClickListener(this);
		relayout_logout.setOnClickListener(this);

		realname = (TextView) layout.findViewById(R.id.txt1_realname);
		nickname = (TextView) layout.findViewById(R.id.txt1_nickname);
		email = (TextView) layout.findViewById(R.id.txt1_email);
		address = (TextView) layout.findViewById(R.id.txt1_address);

		txt_realname = (TextView) layout.findViewById(R.id.txt_realname);
		img1_realname = (ImageView) layout.findViewById(R.id.img1_realname);
		txt_nickname = (TextView) layout.findViewById(R.id.txt_nickname);
		img1_nickname = (ImageView) layout.findViewById(R.id.img1_nickname);
		txt_email = (TextView) layout.findViewById(R.id.txt_email);
		img1_email = (ImageView) layout.findViewById(R.id.img1_email);
		txt_address = (TextView) layout.findViewById(R.id.txt_address);
		img1_address = (ImageView) layout.findViewById(R.id.img1_address);
		// Only personal accounts get their labels and icons replaced; company accounts keep the
		// ones from the layout.
		if (u_type.equals("1")) {
			txt_realname.setText("真实姓名:");
			img1_realname.setImageDrawable(getResources().getDrawable(
					R.drawable.realname));
			txt_nickname.setText("用户昵称:");
			img1_nickname.setImageDrawable(getResources().getDrawable(
					R.drawable.account));
			txt_email.setText("用户邮箱:");
			img1_email.setImageDrawable(getResources().getDrawable(
					R.drawable.email));
			txt_address.setText("用户地址:");
			img1_address.setImageDrawable(getResources().getDrawable(
					R.drawable.address));
		} 
	}
	/*上传新头像，image 与 image2 两个字段*/
	Runnable getChangeIcon = new Runnable() {
		// Runs only after getTimeStamp has stored a fresh time stamp. It posts the account name, a
		// hashed password proof and the new avatar images to the endpoint for the account type.
		public void run() {
			String url = null;
			if (u_type.equals("1")) {
				url = "http://app-server.example/?m=app&c=app_my_data&a=app_update_per_data1";
			} else {
				url = "http://app-server.example/?m=app&c=app_my_data&a=app_update_per_data2";
			}
			JSONObject jsonObject = new JSONObject();
			try {
				JSONObject newPersonMessage = new JSONObject();
				JSONObject oldPersonMessage = new JSONObject();
				oldPersonMessage.put("CustomAccountNickname", username);
				String encryptedPwd = md5(userpwd);
				// Proof = md5(md5(password) + timeStamp) in lowercase hex. If userpwd is empty,
				// md5 returns "", so the outer hash covers only the time stamp.
				encryptedPwd = md5(encryptedPwd + timeStamp);
				oldPersonMessage.put("CustomPwd1", encryptedPwd);
				// Each image is encoded in its own try, so a failure (for example a null bitmap)
				// only drops that field and the request is still sent. Base64.DEFAULT inserts line
				// breaks.
				try {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					head.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					byte[] bytes = outputStream.toByteArray();
					String newIcon = Base64.encodeToString(bytes, Base64.DEFAULT);
					newPersonMessage.put("image", newIcon);
				} catch (Exception e) {
					Log.v("myApp", "Some error came up");
				}
				try {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					bighead.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					byte[] bytes = outputStream.toByteArray();
					String newIcon = Base64.encodeToString(bytes, Base64.DEFAULT);
					newPersonMessage.put("image2", newIcon);
				} catch (Exception e) {
					Log.v("myApp", "Some error came up");
				}
				// Body shape:
				// {"newPersonMessage":{"image","image2"},"oldPersonMessage":{"CustomAccountNickname","CustomPwd1"}}.
				jsonObject.put("newPersonMessage", newPersonMessage);
				jsonObject.put("oldPersonMessage", oldPersonMessage);
				OkHttpUtils.getInstance().PostWithJson(url, jsonObject.toString(), new OkHttpUtils.MyCallBack (){

					@Override
					public void onFailure(Request request, Exception e) {

					}
					@Override
					public void onSuccess(Response response) {
						try {
							String string = response.body().string();
							JSONObject jsonObject = new JSONObject(string);
							// If code, message or data is missing, getString throws before the
							// preference is touched, so the old iconData stays.
							recode = jsonObject.getString("code");
							message = jsonObject.getString("message");
							String iconData = jsonObject.getString("data");
							// Replaces the cached avatar data with what the server returned.
							SharedPreferencesUtils.remove(MineActivity.this, "iconData");
							SharedPreferencesUtils.put(MineActivity.this, "iconData", iconData);
						} catch (Exception e) {
						}
					}
					@Override
					public void onError(Response response) {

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
		// Posts the account name with UserType fixed to "1", whatever u_type is, and uses the
		// returned time stamp to choose the next request.
		public void run() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("CustomAccount1", username);
				jsonObject.put("UserType", "1");
				Log.e("1233", jsonObject.toString());
				OkHttpUtils.getInstance()
				.PostWithJson(
						"http://app-server.example/?m=app&c=app_my_data&a=app_login_code",
						jsonObject.toString(), new OkHttpUtils.MyCallBack (){

					@Override
					public void onFailure(Request request, Exception e) {

					}

					@Override
					public void onSuccess(Response response) {
						try {
							String string = response.body().string();
							JSONObject jsonObject = new JSONObject(string);
							String recode = jsonObject.getString("code");
							Log.e("1233", jsonObject.toString());
							// Only code "200" continues; any other code hides the progress dialog
							// and shows a login-error toast.
							if (recode.equals("200")) {
								timeStamp = jsonObject.getString("data");
								// isIcon decides which request uses this time stamp. Each one runs
								// on its own thread.
								if (!isIcon) {
									try {
										new Thread(getMine).start();
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								} else {
									try {
										new Thread(getChangeIcon).start();
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							} else {
								ProgressBarUtils.cancel();
								Toast.makeText(MineActivity.this, "登录出错,请稍后重试",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							ProgressBarUtils.cancel();
						} catch (IOException e) {
							ProgressBarUtils.cancel();
						}
					}

					@Override
					public void onError(Response response) {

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
	/**
	 * Profile JSON from the profile request, read by mHandler; the cancellation reply also
	 * overwrites it.
	 */
	private JSONObject data;
	Runnable getMine = new Runnable() {
		// Sends the obscured user id and account type, stores the reply in recode, message and
		// data, then downloads the avatar on a further thread and hands it to mHandler.
		public void run() {

			JSONObject jsonObject = new JSONObject();
			try {
				// 加密
				String id = jsoLogin.getString("id");
				String key = "0123456789abcdef";
				String encrypt = AESUtils.encrypt(key, id);
				// The plain id is spliced in after the first character of the AES output: if the
				// output were "XYZ" and the id "42", the result would be "X42YZ".
				String encryptedId = encrypt.substring(0, 1) + id
						+ encrypt.substring(1);
				jsonObject.put("id", encryptedId);
				jsonObject.put("UserType", u_type);
				Log.e("1233", jsonObject.toString());
				OkHttpUtils.getInstance()
						.PostWithJson(
								"http://app-server.example/?m=app&c=app_my_data&a=app_per_data",
								jsonObject.toString(), new OkHttpUtils.MyCallBack (){

							@Override
							public void onFailure(Request request, Exception e) {

							}

							@Override
							public void onSuccess(Response response) {
								try {
									String string = response.body().string();
									Log.e("12333", string);
									JSONObject jsonObject = new JSONObject(string);
									recode = jsonObject.getString("code");
									message = jsonObject.getString("message");
									// Must be a JSON object; any parse or cast error here lands in
									// the catch and no message is sent.
									data = (JSONObject) jsonObject.get("data");
									// The blocking image download runs on its own thread, and only
									// the Message crosses to the main thread.
									new Thread() {
										// 图片在子线程中解析 ，解析好的图片交给主线程 handler进行更新图片UI
										@Override
										public void run() {
											try {
												Message msg = new Message();
												if (!data.getString("image")
														.equals("")) {
													// The profile holds a server-relative path, which is
													// appended to the host.
													String imageUrl = "http://app-server.example"
															+ data.getString("image");
													Log.e("12333", imageUrl);
													URL url = new URL(imageUrl); // 获取服务器上的资源url
													HttpURLConnection conn = (HttpURLConnection) url
															.openConnection();
													// A timeout of 0 means the connect call waits
													// without limit.
													conn.setConnectTimeout(0); // 设置连接超时
													conn.setDoInput(true);
													conn.connect();
													InputStream is = conn
															.getInputStream(); // 获取一个输入流

													Bitmap bitmap = BitmapFactory
															.decodeStream(is); // 内部将这个流解析为一个位图

													is.close();

													msg.obj = bitmap;
												}
												// MSG_SUCCESS is sent even with no image path, with
												// obj left null, so the text fields still fill.
												msg.what = MSG_SUCCESS;
												mHandler.sendMessage(msg);
											} catch (IOException e) {
												e.printStackTrace();
												mHandler.sendEmptyMessage(MSG_SUCCESS);// 头像下载失败时仍显示资料
											} catch (JSONException e) {
												e.printStackTrace();
											}
										};

									}.start();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}

							@Override
							public void onError(Response response) {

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

	@Override
	public void onClick(View v) {
		// One intent serves every row. The "key" extra carries the label, "value" the current
		// text, and the request code identifies the field on return.
		intent = new Intent(this, ChangeInfoActivity.class);
		switch (v.getId()) {
		case R.id.img_icon:
			showImagePickDialog(this);
			break;
		// Personal accounts use codes 1000 to 1003 and company accounts 1005 to 1008, in the same
		// row order; onActivityResult maps each code back to its TextView.
		case R.id.relayout_realname:
			// 跳转到修改信息界面 修改真实姓名
			if (u_type.equals("1")) {
				intent.putExtra("key", "真实姓名:");
				intent.putExtra("value", realname.getText().toString());
				startActivityForResult(intent, 1000);
			}else{
				intent.putExtra("key", "公司名称:");
				intent.putExtra("value", realname.getText().toString());
				startActivityForResult(intent, 1005);
			}
			break;
		case R.id.relayout_nickname:
			// 跳转到修改信息界面 修改昵称
			if (u_type.equals("1")) {
				intent.putExtra("key", "用户昵称:");
				intent.putExtra("value", nickname.getText().toString());
				startActivityForResult(intent, 1001);
			}else{
				intent.putExtra("key", "联系人员:");
				intent.putExtra("value", nickname.getText().toString());
				startActivityForResult(intent, 1006);
			}
			break;
		case R.id.relayout_email:
			// 跳转到修改信息界面 修改邮箱
			if (u_type.equals("1")) {
				intent.putExtra("key", "用户邮箱:");
				intent.putExtra("value", email.getText().toString());
				startActivityForResult(intent, 1002);
			}else{
				intent.putExtra("key", "联系方式:");
				intent.putExtra("value", email.getText().toString());
				startActivityForResult(intent, 1007);
			}
			break;
		case R.id.relayout_address:
			// 跳转到修改信息界面 修改地址
			if (u_type.equals("1")) {
				intent.putExtra("key", "用户地址:");
				intent.putExtra("value", address.getText().toString());
				startActivityForResult(intent, 1003);
			}else{
				intent.putExtra("key", "公司地址:");
				intent.putExtra("value", address.getText().toString());
				startActivityForResult(intent, 1008);
			}
			break;
		// Shared by both account types; the value sent is the masked text shown in the row.
		case R.id.relayout_phonelock:
			// 跳转到修改信息界面 换绑手机
			intent.putExtra("key", "手机绑定:");
			intent.putExtra("value", phonelock.getText().toString());
			startActivityForResult(intent, 1004);
			break;
		// Nothing is sent unless the user confirms in this dialog.
		case R.id.relayout_logout:
			// 弹出注销账户确认对话框
			LayoutInflater inflater = LayoutInflater.from(MineActivity.this);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.islogout, null);
			final Dialog dialog = new AlertDialog.Builder(MineActivity.this).create();
			dialog.show();
			dialog.setContentView(layout);
			TextView title = (TextView) layout.findViewById(R.id.txt_title);
			TextView txt_content = (TextView) layout.findViewById(R.id.txt_content);
			title.setText("确定注销用户信息吗?");
			txt_content.setText("账户注销是不可逆的操作，一旦注销，将彻底删除您的账号信息，包括用户名、绑定的手机号等信息。账户注销后信息无法恢复，请谨慎操作！");
			Button btn_confirm = (Button) layout.findViewById(R.id.btn_confirm);
			Button btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			btn_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog closes first, then the cancellation request runs off the main
					// thread.
					dialog.dismiss();
					try {
						new Thread(getLogout).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			break;
		}
	}
	Runnable getLogout = new Runnable() {
		// Sends only the obscured id, built the same way as in getMine. On a "200" reply it clears
		// the stored login data and closes the screen; otherwise it toasts the server message.
		public void run() {
			JSONObject jsonObject = new JSONObject();
			try {
				// 加密
				String id = jsoLogin.getString("id");
				String key = "0123456789abcdef";
				String encrypt = AESUtils.encrypt(key, id);
				String encryptedId = encrypt.substring(0, 1) + id
						+ encrypt.substring(1);
				jsonObject.put("id", encryptedId);
				Log.e("1233", jsonObject.toString());
				OkHttpUtils.getInstance()
				.PostWithJson(
						"http://app-server.example/?m=app&c=app_my_data&a=app_cancel",
						jsonObject.toString(), new OkHttpUtils.MyCallBack (){

					@Override
					public void onFailure(Request request, Exception e) {

					}


					@Override
					public void onSuccess(Response response) {
						try {
							String string = response.body().string();
							Log.e("12333", string);
							JSONObject jsonObject = new JSONObject(string);
							recode = jsonObject.getString("code");
							message = jsonObject.getString("message");
							data = (JSONObject) jsonObject.get("data");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						// The answer arrives here, so the account is cleared only once the server has deleted it.
						if ("200".equals(recode)) {
							// Removes login state, password, avatar and name keys, so other
							// screens no longer find a signed-in user.
							try {
								SharedPreferencesUtils.remove(MineActivity.this, "loginState");
								SharedPreferencesUtils.remove(MineActivity.this, "iconString");
								SharedPreferencesUtils.remove(MineActivity.this, "password");
								SharedPreferencesUtils.remove(MineActivity.this, "icon");
								SharedPreferencesUtils.remove(MineActivity.this, "nickname");
								SharedPreferencesUtils.remove(MineActivity.this, "username");
								SharedPreferencesUtils.remove(MineActivity.this, "iconData");
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
							// Closes this screen after clearing.
							finish();
						} else {
							// Any other code keeps the account data and shows the server's
							// message.
							Toast.makeText(MineActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void onError(Response response) {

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

	/**
	 * Two-button chooser: each button closes the dialog and then goes through the permission check
	 * for the camera or for the gallery.
	 */
	public void showImagePickDialog(final Activity context) {
		LayoutInflater inflater = LayoutInflater.from(MineActivity.this);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.ispickimg, null);
		// 创建对话框
		final Dialog dialog = new AlertDialog.Builder(this).create();
		// 显示对话框
		dialog.show();
		dialog.setContentView(layout);
		TextView txt_title = (TextView) layout.findViewById(R.id.txt_title);
		txt_title.setText("选择获取图片方式");
		Button btn_album = (Button) layout.findViewById(R.id.btn_album);
		Button btn_photograph = (Button) layout.findViewById(R.id.btn_photograph);
		btn_photograph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				autoObtainCameraPermission();
			}
		});
		btn_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				autoObtainStoragePermission();
			}
		});
	}

	/**
	 * The camera path needs CAMERA plus WRITE_EXTERNAL_STORAGE, because the photo is written to
	 * fileUri on external storage.
	 */
	private void autoObtainCameraPermission() {
		if (ContextCompat.checkSelfPermission(MineActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(MineActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			if (hasSdcard()) {
				imageUri = Uri.fromFile(fileUri);
				//通过FileProvider创建一个content类型的Uri
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					imageUri = FileProvider.getUriForFile(MineActivity.this, "com.quarevan.snowexpo.fileprovider", fileUri);
				}
				PhotoUtils.takePicture(this, imageUri, CODE_CAMERA_REQUEST);
			} else {
				ToastUtils.showShort(MineActivity.this, "设备没有SD卡！");
			}
		} else {
			// Shown when the user has denied the camera before; the explanation dialog still
			// follows.
			if (ActivityCompat.shouldShowRequestPermissionRationale(MineActivity.this, Manifest.permission.CAMERA)) {
				//用户之前拒绝过相机权限
				ToastUtils.showShort(MineActivity.this, "您已经拒绝过一次");
			}
			// The explanation dialog is shown first, and the system request is made only if the
			// user confirms.
			final NoteDialog noteDialog=new NoteDialog(this);
			noteDialog.setTitle("权限使用说明")
					.setNote("摄像头：雪博会申请向您获取\"摄像头\"权限，以保证拍照上传照片头像等功能正常使用。\n存储：雪博会申请向您获取\"存储\"权限，以保证存取相册照片等功能正常使用。")
					.setCancel("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							noteDialog.dismiss();
						}
					})
					.setConfirm("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							noteDialog.dismiss();
							//申请相机和存储权限
							ActivityCompat.requestPermissions(MineActivity.this, new String[]{Manifest.permission.CAMERA,
									Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSIONS_REQUEST_CODE);
						}
					})
					.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case CAMERA_PERMISSIONS_REQUEST_CODE:
				// On grant this repeats the same capture setup as autoObtainCameraPermission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (hasSdcard()) {
						imageUri = Uri.fromFile(fileUri);
						//通过FileProvider创建一个content类型的Uri
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							imageUri = FileProvider.getUriForFile(MineActivity.this, "com.quarevan.snowexpo.fileprovider", fileUri);
						}
						PhotoUtils.takePicture(this, imageUri, CODE_CAMERA_REQUEST);
					} else {
						ToastUtils.showShort(MineActivity.this, "设备没有SD卡！");
					}
				} else {
					ToastUtils.showShort(MineActivity.this, "请允许打开相机！！");
				}

				break;
			case STORAGE_PERMISSIONS_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PhotoUtils.openPic(MineActivity.this, CODE_GALLERY_REQUEST);
				} else {
					ToastUtils.showShort(MineActivity.this, "请允许打操作SDCard！！");
				}
				break;
			default:
				break;
		}
	}

	public static boolean hasSdcard() {
		// True only when external storage is mounted read-write; for example,
		// MEDIA_MOUNTED_READ_ONLY returns false.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leaving the edit screen with Back returns no intent; the photo codes are below 1000 and
		// skip this check.
		if (data == null && requestCode >= 1000) {// 按返回键退出修改界面时没有返回数据
			return;
		}
		if (requestCode == 1000){//修改真实姓名
			String showvalue = data.getStringExtra("changeInfo");
			realname.setText(showvalue);
		}
		if (requestCode == 1001){//修改昵称
			String showvalue = data.getStringExtra("changeInfo");
			nickname.setText(showvalue);
			// 存入改变之后的用户的昵称
			try {
				SharedPreferencesUtils.remove(MineActivity.this, "nickname");
				// The nickname is stored trimmed, though the label shows the untrimmed value.
				SharedPreferencesUtils.put(MineActivity.this, "nickname", showvalue.trim());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		if (requestCode == 1002){//修改邮箱
			String showvalue = data.getStringExtra("changeInfo");
			email.setText(showvalue);
		}
		if (requestCode == 1003){//修改地址
			String showvalue = data.getStringExtra("changeInfo");
			address.setText(showvalue);
		}
		if (requestCode == 1004){//修改手机号
			String showvalue = data.getStringExtra("changeInfo");

			try {
				SharedPreferencesUtils.remove(MineActivity.this, "phone");
				SharedPreferencesUtils.put(MineActivity.this, "phone", showvalue);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			// Keeps the in-memory copy in step with the stored phone.
			userphone = (String) SharedPreferencesUtils.get(this, "phone", "");
			// Same 3 + "****" + tail masking as in the handler; the new number needs at least 7
			// characters.
			phonelock.setText(showvalue.substring(0, 3)
					+ "****"
					+ showvalue.substring(7,
							showvalue.length()));
		}
		if (requestCode == 1005){//企业用户修改公司名称
			String showvalue = data.getStringExtra("changeInfo");
			realname.setText(showvalue);
			try {
				SharedPreferencesUtils.remove(MineActivity.this, "companyname");
				SharedPreferencesUtils.put(MineActivity.this, "companyname", showvalue.trim());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		if (requestCode == 1006){//企业用户修改联系人员
			String showvalue = data.getStringExtra("changeInfo");
			nickname.setText(showvalue);
		}
		if (requestCode == 1007){//企业用户修改联系方式
			String showvalue = data.getStringExtra("changeInfo");
			email.setText(showvalue);
		}
		if (requestCode == 1008){//企业用户修改公司地址
			String showvalue = data.getStringExtra("changeInfo");
			address.setText(showvalue);
		}
		if (resultCode == Activity.RESULT_OK){
			Uri inputUri = null;
			switch (requestCode) {
			case CODE_CAMERA_REQUEST://拍照修改头像
				// imageUri was set before capture and holds the photo the camera wrote.
				Log.e("1233jjjjj", imageUri.toString());
				cropImageUri = Uri.fromFile(fileCropUri);
				PhotoUtils.cropImageUri(this, imageUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
				break;

			case CODE_GALLERY_REQUEST://从相册中选择
				if (hasSdcard()) {
					cropImageUri = Uri.fromFile(fileCropUri);
					// The gallery result is resolved to a file path, then wrapped in a
					// FileProvider URI on N and later, so the crop app can read it.
					String path = PhotoUtils.getPath(MineActivity.this,data.getData());
					inputUri = Uri.parse(path);
					//通过FileProvider创建一个content类型的Uri
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						inputUri = FileProvider.getUriForFile(MineActivity.this, "com.quarevan.snowexpo.fileprovider", new File(inputUri.getPath()));
					}
					PhotoUtils.cropImageUri(this, inputUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
				} else {
					ToastUtils.showShort(MineActivity.this, "设备没有SD卡！");
				}
				break;

			case CODE_RESULT_REQUEST:
				// Two separate decodes of the crop file produce two independent bitmaps for the
				// two upload fields.
				bighead = PhotoUtils.getBitmapFromUri(cropImageUri, this);
				head = PhotoUtils.getBitmapFromUri(cropImageUri, this);
				if (head != null) {
					// isIcon is set before the time-stamp thread starts, so its callback chooses
					// the upload.
					isIcon = true;
					try {
						new Thread(getTimeStamp).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The bitmap is saved locally and shown rounded at once, without waiting for
					// the upload.
					setPicToView(head);// 保存在SD卡中
					img_icon.setImageBitmap(toRoundBitmap(head));// 用ImageView显示出来
				}
				break;
			}
		}
	}

	private void autoObtainStoragePermission() {
		// The gallery needs only READ_EXTERNAL_STORAGE; if it is missing, the explanation dialog
		// leads to the system request.
		if (ContextCompat.checkSelfPermission(MineActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			PhotoUtils.openPic(MineActivity.this, CODE_GALLERY_REQUEST);
		} else {
			final NoteDialog noteDialog=new NoteDialog(this);
			noteDialog.setTitle("权限使用说明")
					.setNote("存储：雪博会申请向您获取\"存储\"权限，以保证存取相册照片等功能正常使用。")
					.setCancel("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							noteDialog.dismiss();
						}
					})
					.setConfirm("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							noteDialog.dismiss();
							ActivityCompat.requestPermissions(MineActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST_CODE);
						}
					})
					.show();
		}
	}

	public Bitmap toRoundBitmap(Bitmap bitmap) {
		// Output keeps the input size; the circle's diameter is the shorter side. For 240x300:
		// side 240, centre and radius 120, and the bitmap is scaled into the top 240x240 square.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = width < height ? width : height;
		Bitmap output = Bitmap.createBitmap(width,
				height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		final RectF rectF = new RectF(0, 0, side, side);
		// Integer division happens first: a side of 241 gives a radius of 120.
		float roundPx = side / 2;
		canvas.drawCircle(roundPx, roundPx, roundPx, paint);
		// SRC_IN keeps the bitmap's pixels only where the circle was drawn, so everything outside
		// it stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, rectF, paint);
		return output;
	}

	/**
	 * 剪切图片
	 */
	public void cropPhoto(Uri uri) {
		// Asks the system crop action for a 1:1 crop at 360x360, returning the bitmap inside the
		// result intent under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop = true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 360);
		intent.putExtra("outputY", 360);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * 保存方法
	 */

	private void setPicToView(Bitmap mBitmap) {
		// Returns without saving when storage is not mounted. mkdirs is harmless if the folder
		// exists, and each save overwrites head.jpg.
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
			return;
		}
		File file = new File(path);
		file.mkdirs();// 创建文件夹
		String fileName = path + "head.jpg";// 图片名字
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			// JPEG at quality 100; the rounding is applied only to the displayed copy, so the full
			// square is saved.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static String md5(String string) {
		// Null or empty input returns "" without hashing.
		if (TextUtils.isEmpty(string)) {
			return "";
		}
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(string.getBytes());
			String result = "";
			// Each digest byte becomes two lowercase hex digits. Masking with 0xff turns -1 into
			// 255, giving "ff", and padding turns 0x0A's "a" into "0a", so the result is always 32
			// characters.
			for (byte b : bytes) {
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
		// Reached only if the MD5 algorithm is unavailable.
		return "";
	}
}
