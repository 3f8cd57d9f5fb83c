/*
 * A FragmentActivity whose setLayoutContentView hands a layout resource straight to
 * setContentView.
 */
package com.quarevan.snowexpo.activity;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
	public void setLayoutContentView(int layoutResID) {
		setContentView(layoutResID);
	}
}
