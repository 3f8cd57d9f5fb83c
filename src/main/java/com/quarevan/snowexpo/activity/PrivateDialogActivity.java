/*
 * Shows a consent prompt whose text has two blue clickable ranges that open the privacy policy and
 * user agreement pages in WebViewActivity. The first button opens DisagreeActivity. The second
 * stores "isPrivate" as "0" through SharedPreferencesUtils. Either button finishes this activity,
 * and touches outside it do not close it, so one button must be chosen.
 */
package com.quarevan.snowexpo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarevan.snowexpo.R;
import com.quarevan.snowexpo.utils.SharedPreferencesUtils;

import java.lang.reflect.InvocationTargetException;

public class PrivateDialogActivity extends BaseActivity{
	private TextView tv_value;
	private Button bt1,bt2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayoutContentView(R.layout.activity_privatedialog);
		setFinishOnTouchOutside(false);
	
		tv_value = (TextView) findViewById(R.id.tv_value);
		bt1 = (Button) findViewById(R.id.bt1);
		bt2 = (Button) findViewById(R.id.bt2);
		
		SpannableString sp = new SpannableString("感谢您下载并使用雪博会！\n我们响应国家法律要求，更新了隐私政策和用户协议，所以向您推送本提示。\n我们保证会根据您使用的服务的具体功能需要来收集使用信息。同时我们承诺决不会向任何第三方提供您的信息，除非得到您的授权。若我们将信息用于您未授权的用途或目的，我们一定会事先征求您的同意。您可以阅读我们完整的《隐私政策》和《用户协议》来了解具体情况。");
		
		ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
		ForegroundColorSpan blueSpan2 = new ForegroundColorSpan(Color.BLUE);
		
		// These are fixed character offsets into the string above (150 to 156 and 157 to 163, end
		// exclusive). If the text is edited, they must be recomputed or the links will cover other
		// characters.
		sp.setSpan(blueSpan, 150, 156, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		sp.setSpan(blueSpan2, 157, 163, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		
		// The clickable spans cover the same ranges as the colour spans, so a tap on the blue text
		// opens the matching page.
		sp.setSpan(new PrivateClickText(this), 150, 156, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp.setSpan(new UserClickText(this), 157, 163, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		

		tv_value.setText(sp);
		// LinkMovementMethod delivers taps to ClickableSpan.onClick; without it the ranges would
		// only be coloured.
		tv_value.setMovementMethod(LinkMovementMethod.getInstance());
		// A transparent highlight keeps a tapped range from showing a selection background.
		tv_value.setHighlightColor(getResources().getColor(android.R.color.transparent));
		bt1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PrivateDialogActivity.this,DisagreeActivity.class);
				startActivity(intent);
				// Finishing after the start removes the prompt from the back stack.
				finish();
			}
		});
		bt2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					
					// The key is removed before "0" is written. The checked exceptions are those
					// declared by SharedPreferencesUtils and are only logged, and finish runs
					// either way.
					SharedPreferencesUtils.remove(PrivateDialogActivity.this,"isPrivate");
					SharedPreferencesUtils.put(PrivateDialogActivity.this, "isPrivate", "0");
					
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				finish();
			}
		});
		
		
	}

	
	private class UserClickText extends ClickableSpan{
		private Context context;
		public UserClickText(PrivateDialogActivity context) {
			this.context = context;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// super applies the default link styling first; the colour is then forced to blue and
			// the underline is removed.
			super.updateDrawState(ds);
			ds.setColor(Color.BLUE);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(PrivateDialogActivity.this,WebViewActivity.class);
			intent.putExtra("url", "http://portal.example/apptreaty.php");
			// The "img_url" extra carries the page title text, not an image address, and "id" is
			// empty.
			intent.putExtra("img_url", "用户协议");
			intent.putExtra("title", "用户协议");
			intent.putExtra("id", "");
			startActivity(intent);
		}
	}
	private class PrivateClickText extends ClickableSpan{
		private Context context;
		public PrivateClickText(PrivateDialogActivity context) {
			this.context = context;
		}
		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(Color.BLUE);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(PrivateDialogActivity.this,WebViewActivity.class);
			intent.putExtra("url", "http://portal.example/appfalv.php");
			intent.putExtra("img_url", "隐私政策");
			intent.putExtra("title", "隐私政策");
			intent.putExtra("id", "");
			startActivity(intent);

		}
	}
}
