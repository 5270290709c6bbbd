/*
 * Shows the agreement page bundled in the app's assets inside a web view, with a back button that
 * closes the screen.
 */
package com.elretor.bfbzapp.ui.activity;

import android.view.View;
import android.widget.Button;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.widget.MyWebView;

public class AgreementActivity extends BaseActivity {
	private Button btnBack;
	private MyWebView webView;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_agreement;
	}

	@Override
	protected void initView() {
		btnBack=(Button) findViewById(R.id.btn_back);
		webView=(MyWebView) findViewById(R.id.webview);
	}

	@Override
	protected void initData() {
		// Back finishes the activity and then hides the soft keyboard.
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				hideKeyboard();
			}
		});
	}

	@Override
	protected void initListener() {
		// Loads the local asset page, so webView must already have been set by initView.
		webView.loadUrl("file:///android_asset/agreement.html");
	}

	@Override
	protected void initTitle() {

	}
}
