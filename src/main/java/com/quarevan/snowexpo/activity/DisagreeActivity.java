package com.quarevan.snowexpo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quarevan.snowexpo.R;

/**
 * Shown when the user declines the privacy prompt: the app can't be used without agreeing. One
 * button shows the prompt again, the other quits the app.
 */
public class DisagreeActivity extends BaseActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayoutContentView(R.layout.activity_disagree);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_confirm) {
			startActivity(new Intent(this, PrivateDialogActivity.class));
			finish();
		} else {
			finishAffinity();
		}
	}
}
