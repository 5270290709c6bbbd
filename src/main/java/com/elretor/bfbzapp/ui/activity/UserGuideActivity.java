/*
 * Shows the guide layout. A click marks the guide as seen, then opens MainActivity when isLogined
 * is set or LoginActivity otherwise, and finishes this activity either way.
 */
package com.elretor.bfbzapp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.ActivityUtils;
import com.elretor.bfbzapp.share.ConfigPrefs;

public class UserGuideActivity extends Activity implements View.OnClickListener {
	private final int[] guideImages = new int[] { R.mipmap.app_user_guide1,
			R.mipmap.app_user_guide2, R.mipmap.app_user_guide3 };
	private boolean isLoggedIn;

	@Override
	public void onClick(View view) {
		// Cleared before routing, so SplashActivity skips the guide on every later launch.
		ConfigPrefs.putBoolean("isFirst", false);
		isLoggedIn = ConfigPrefs.getBoolean("isLogined", false);
		if(isLoggedIn){
			startActivity(new Intent(this, MainActivity.class));
			ActivityUtils.enterAnimation(this);
			finish();
		}
		else{
			startActivity(new Intent(this, LoginActivity.class));
			ActivityUtils.enterAnimation(this);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_user_guide);
	}
}
