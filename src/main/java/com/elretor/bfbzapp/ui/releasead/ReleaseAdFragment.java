/*
 * First step of placing an ad. The user picks a product and a set of sites in other activities,
 * enters a title and description, and may switch on automatic placement. goNext checks these in
 * order and hands them to the second step. Picker results reach onActivityResult through the
 * hosting MainActivity, because the pickers are started from the activity. A one-shot "flag"
 * preference, read when the title is set up and each time the fragment becomes visible, decides
 * whether the left title button goes home or opens the menu.
 */
package com.elretor.bfbzapp.ui.releasead;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.entities.SelectWebSite;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.share.ImageLoader;
import com.elretor.bfbzapp.ui.BaseFragment;
import com.elretor.bfbzapp.ui.activity.MainActivity;
import com.elretor.bfbzapp.ui.activity.ReleaseAdSecondStepActivity;
import com.elretor.bfbzapp.ui.activity.SelectProductActivity;
import com.elretor.bfbzapp.ui.activity.SelectWebSiteActivity;
import com.elretor.bfbzapp.widget.ToggleButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 发布广告第一步：选择产品和网站，填写标题、描述，设置是否自动投放
 */
public class ReleaseAdFragment extends BaseFragment implements View.OnClickListener,
		ToggleButton.OnSwitchListener {
	/** 选择产品、选择网站的请求码，MainActivity 把这两个结果转给本页面 */
	public static final int REQUEST_PRODUCT = 1000;
	public static final int REQUEST_WEB_SITE = 1001;

	private Button leftButton, nextButton;
	private RelativeLayout productLayout, webSiteLayout;
	private TextView productText, webSiteText;
	private ImageView productImage;
	private EditText titleEdit, describeEdit;
	private ToggleButton autoSwitch;

	/**
	 * Set only from the product picker's result; productCategory filters the site picker, and an
	 * empty productId blocks the next step.
	 */
	private String productName, productCategory, productId;
	/**
	 * The sites chosen last; passed back to the site picker so it can show them as selected, and
	 * replaced in full by each of its results.
	 */
	private List<SelectWebSite.WebSites> selectedWebSites = new ArrayList<>();
	/**
	 * Amount reported by the site picker and forwarded unchanged to the second step; it stays 0
	 * until sites are picked.
	 */
	private int issueNeedMoney;
	/**
	 * 1 when the switch is on, 0 otherwise; it starts at 0, matching the switch's initial off
	 * state.
	 */
	private int autoIssue;
	/**
	 * Set by readFlag; chooses between going home and opening the menu when the left button is
	 * tapped.
	 */
	private boolean hasFlag = false;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_release_ad;
	}

	@Override
	protected void initView() {
		View view = getView();
		leftButton = (Button) view.findViewById(R.id.btn_left_title_issue);
		productLayout = (RelativeLayout) view.findViewById(R.id.rl_product_issue);
		productText = (TextView) view.findViewById(R.id.tv_product_issue);
		productImage = (ImageView) view.findViewById(R.id.iv_product_issue);
		webSiteLayout = (RelativeLayout) view.findViewById(R.id.rl_web_site_issue);
		webSiteText = (TextView) view.findViewById(R.id.tv_web_site_issue);
		titleEdit = (EditText) view.findViewById(R.id.et_title_issue);
		describeEdit = (EditText) view.findViewById(R.id.et_describe_issue);
		autoSwitch = (ToggleButton) view.findViewById(R.id.tb_auto_issue);
		nextButton = (Button) view.findViewById(R.id.btn_next_issue);
	}

	@Override
	protected void initListener() {
		leftButton.setOnClickListener(this);
		productLayout.setOnClickListener(this);
		webSiteLayout.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		autoSwitch.setOnSwitchListener(this);
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initTitle() {
		// The flag is first read when the title is set up, so the button icon is right on first
		// show.
		readFlag();
	}

	@Override
	protected void onVisible() {
		// leftButton is null until initView has run, and readFlag needs it.
		if (isFragmentVisible && leftButton != null) {
			readFlag();
		}
	}

	/**
	 * 读取并清除一次性的 "flag"：从首页进入时左侧按钮返回首页，否则打开菜单
	 */
	private void readFlag() {
		// Any non-empty value counts. Clearing it right away means the next read finds no flag
		// unless something stores it again.
		hasFlag = !TextUtils.isEmpty(ConfigPrefs.getString("flag", ""));
		ConfigPrefs.putString("flag", "");
		leftButton.setBackgroundResource(hasFlag ? R.mipmap.icon_white_left_arrow
				: R.mipmap.icon_home_title_left);
	}

	@Override
	public void onSwitched(boolean isSwitchOn) {
		autoIssue = isSwitchOn ? 1 : 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The cast ties this fragment to MainActivity; in any other host this click throws.
		case R.id.btn_left_title_issue:
			if (hasFlag) {
				((MainActivity) getActivity()).switchFragment(0);
			} else {
				((MainActivity) getActivity()).toggleMenu();
			}
			break;
		case R.id.rl_product_issue:
			// Started on the activity, not the fragment, so REQUEST_PRODUCT reaches MainActivity
			// unchanged; a request started from the fragment would have its request code
			// rewritten.
			getActivity().startActivityForResult(
					new Intent(getActivity(), SelectProductActivity.class), REQUEST_PRODUCT);
			playTransition();
			break;
		case R.id.rl_web_site_issue:
			// The site list depends on the product category, so the picker does not open before a
			// product is chosen.
			if (TextUtils.isEmpty(productCategory)) {
				showToast("请先选择产品");
				break;
			}
			Intent intent = new Intent(getActivity(), SelectWebSiteActivity.class);
			// The selection goes out as the ArrayList itself, cast to Serializable so putExtra
			// accepts it.
			intent.putExtra("listData", (Serializable) selectedWebSites);
			intent.putExtra("productCategory", productCategory);
			getActivity().startActivityForResult(intent, REQUEST_WEB_SITE);
			playTransition();
			break;
		case R.id.btn_next_issue:
			goNext();
			break;
		}
	}

	/**
	 * 检查各项后进入第二步
	 */
	private void goNext() {
		// Trimming makes a title or description of only spaces count as empty.
		String title = titleEdit.getText().toString().trim();
		String describe = describeEdit.getText().toString().trim();
		// Checks follow the page's order and stop at the first missing item, so each click shows
		// at most one toast.
		if (TextUtils.isEmpty(productId)) {
			showToast("请选择产品");
		} else if (selectedWebSites.isEmpty()) {
			showToast("请选择网站");
		} else if (TextUtils.isEmpty(title)) {
			showToast("请输入广告标题");
		} else if (TextUtils.isEmpty(describe)) {
			showToast("请输入广告描述");
		} else {
			// Joins the sites' item1 values with commas and no trailing comma: three sites with 3,
			// 7 and 9 give "3,7,9".
			StringBuilder webIds = new StringBuilder();
			for (SelectWebSite.WebSites site : selectedWebSites) {
				if (webIds.length() > 0) {
					webIds.append(",");
				}
				webIds.append(site.item1);
			}
			Intent intent = new Intent(getActivity(), ReleaseAdSecondStepActivity.class);
			intent.putExtra("webID", webIds.toString());
			intent.putExtra("productid", productId);
			intent.putExtra("productName", productName);
			intent.putExtra("title", title);
			intent.putExtra("describe", describe);
			intent.putExtra("isautoissue", autoIssue);
			intent.putExtra("issue_need_money", issueNeedMoney);
			startActivity(intent);
			playTransition();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Backing out of a picker gives null data, which leaves the earlier choices in place.
		if (data == null) {
			return;
		}
		// 选择网站页面以 RESULT_CANCELED 返回数据，所以不看结果码
		if (requestCode == REQUEST_PRODUCT && !TextUtils.isEmpty(data.getStringExtra("productId"))) {
			productName = data.getStringExtra("productname");
			productCategory = data.getStringExtra("productCategory");
			productId = data.getStringExtra("productId");
			productText.setText(productName);
			String pic = data.getStringExtra("pic");
			if (!TextUtils.isEmpty(pic)) {
				// The tag is set before loadBitmap so the background load's tag check matches this
				// URL; a cached bitmap is applied right here.
				productImage.setTag(pic);
				Bitmap bitmap = new ImageLoader(getActivity()).loadBitmap(productImage, pic);
				if (bitmap != null) {
					productImage.setImageBitmap(bitmap);
				}
			}
		} else if (requestCode == REQUEST_WEB_SITE && data.hasExtra("listData")) {
			// Replaces rather than merges, because the picker returns the whole selection.
			selectedWebSites.clear();
			selectedWebSites.addAll((List<SelectWebSite.WebSites>) data.getSerializableExtra("listData"));
			// A missing amount resets it to 0.
			issueNeedMoney = data.getIntExtra("issue_need_money", 0);
			webSiteText.setText("已选择" + selectedWebSites.size() + "个网站");
		}
	}
}
