/*
 * Base for the app's activities. onCreate locks portrait orientation, reports app start to the
 * push SDK and registers the activity in ActivityStack. It then builds the loading dialog, sets
 * the layout from getLayoutId() and calls initView, initData, initListener and initTitle in that
 * order, and finally tints the status bar. onDestroy removes the activity from the stack.
 * Subclasses share one reused Toast and the loading dialog through showToast, showLoading and
 * hideLoading.
 */
package com.elretor.bfbzapp.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import com.elretor.bfbzapp.ActivityStack;
import com.elretor.bfbzapp.AppApplication;
import com.elretor.bfbzapp.share.ActivityUtils;
import com.elretor.bfbzapp.share.StatusBarUtils;
import com.elretor.bfbzapp.ui.dialog.LoadingDialog;
import com.umeng.message.PushAgent;

public abstract class BaseActivity extends Activity {

	protected LoadingDialog loadingDialog;
	
	protected AppApplication app;
	
	private Toast toast;
	
	protected abstract int getLayoutId();
	
	protected void showToast(String toastTip) {
		// One Toast is reused, so a new message replaces the current text instead of queueing
		// behind it.
		if(toast == null){
			toast = Toast.makeText(AppApplication.getAppContext(), toastTip, Toast.LENGTH_SHORT);
		}else{
			toast.setText(toastTip);
		}
		toast.show();
	}
	
	protected abstract void initView();
	protected abstract void initData();
	protected abstract void initListener();
	protected abstract void initTitle();
	
	public void showLoading() {
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		} else if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
		}
	}

	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}
	
	protected void hideKeyboard(){
		ActivityUtils.hideKeyboard(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		PushAgent.getInstance(this).onAppStart();
		app = (AppApplication) getApplication();
		ActivityStack.getInstance().addActivity(this);  // 入栈
		loadingDialog = new LoadingDialog(this);
		// The layout must be set before initView, so that subclasses can look up their views
		// there.
		setContentView(getLayoutId());
		initView();
		initData();
		initListener();
		initTitle();
		StatusBarUtils.setStatusBarColor(this,Color.parseColor("#1995ff"));
	}
	
	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);  // 出栈
		super.onDestroy();
	}

}
