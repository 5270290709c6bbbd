/*
 * Base for the app's fragments. onCreateView inflates getLayoutId(). Once the host activity is
 * created, onActivityCreated calls initView, initListener, initData and initTitle in that order,
 * so listeners come before data, unlike BaseActivity. setUserVisibleHint records visibility in
 * isFragmentVisible and calls onVisible each time the fragment becomes visible, as in a pager. The
 * class also provides a reused Toast, a loading dialog created on demand and an open-page
 * transition helper.
 */
package com.elretor.bfbzapp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elretor.bfbzapp.AppApplication;
import com.elretor.bfbzapp.share.ActivityUtils;
import com.elretor.bfbzapp.ui.dialog.LoadingDialog;

@SuppressLint("NewApi")
public abstract class BaseFragment extends Fragment {
	protected Activity activity;
	protected LoadingDialog loadingDialog;
	private final String TAG = "BaseFragment";
	protected abstract int getLayoutId();

	protected abstract void initView();
	protected abstract void initData();
	protected abstract void initListener();
	protected abstract void initTitle();
	protected abstract void onVisible();
	protected AppApplication app;
	private Toast toast;
	protected void showLoading() {
		// The dialog is created on first use with the host activity, so showLoading needs the
		// fragment to be attached.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(getActivity());
			loadingDialog.show();
		} else if(loadingDialog!=null && !loadingDialog.isShowing()){
			loadingDialog.show();
		}
		
	}
	
	protected void hideLoading() {
		if (loadingDialog!=null && loadingDialog.isShowing()) loadingDialog.dismiss();
	}
	
	protected void hideKeyboard(){
		ActivityUtils.hideKeyboard(getActivity());
	}
	public boolean isFragmentVisible = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		return inflater.inflate(getLayoutId(), container, false);
	}
	@Override
	public void onAttach(Activity activity) {
		this.activity = getActivity();
		// app is set at attach time, so it is ready before any of the init methods run.
		app = (AppApplication) this.activity.getApplication();
		super.onAttach(activity);
	}
	protected void showToast(String toastTip) {
		if(toast == null){
			toast = Toast.makeText(AppApplication.getAppContext(), toastTip, Toast.LENGTH_SHORT);
		}else{
			toast.setText(toastTip);
		}
		toast.show();
	}
	/**
	 * 打开新页面后的切换动画
	 */
	protected void playTransition() {
		ActivityUtils.enterAnimation(getActivity());
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This hint can arrive before the view exists, so onVisible implementations should not
		// assume that views are ready.
		if (isVisibleToUser) {
			isFragmentVisible = true;
			onVisible();
		} else {
			isFragmentVisible = false;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initView();
		initListener();
		initData();
		initTitle();
	}
}
