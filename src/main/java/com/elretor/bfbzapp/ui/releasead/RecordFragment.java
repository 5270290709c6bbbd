/*
 * Shows the consumption summary screen: balance, unread-message badge and spend totals for today,
 * one week, one month, three months and all time. initData computes the date strings once, and
 * initTitle triggers the first data request and enables later refreshes from onVisible.
 * requestRecords runs three lookups at once: the unread count and balance through AccountFetcher
 * callbacks, and the totals through ApiClient with request code 1000, answered in onSuccess or
 * onFailure. Tapping a period row opens SpendRecodActivity with that period's start date, today as
 * end date and a title.
 */
package com.elretor.bfbzapp.ui.releasead;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.api.ApiClient;
import com.elretor.bfbzapp.entities.ConsumeRecord;
import com.elretor.bfbzapp.entities.UPloadBase;
import com.elretor.bfbzapp.share.AccountFetcher;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.share.DateRangeUtils;
import com.elretor.bfbzapp.ui.BaseFragment;
import com.elretor.bfbzapp.ui.activity.MainActivity;
import com.elretor.bfbzapp.ui.activity.RechargeActivity;
import com.elretor.bfbzapp.ui.activity.SearchActivity;
import com.elretor.bfbzapp.ui.activity.SpendRecodActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 记录
 * 
 */
public class RecordFragment extends BaseFragment implements View.OnClickListener,
		com.elretor.bfbzapp.api.ApiClient.ResultCallback, AccountFetcher.LeaveCallback,
		AccountFetcher.BalanceCallback {
	private Button searchButton, backButton, rechargeButton;
	private RelativeLayout messageLayout;
	private TextView messageCountText, balanceText;
	// 有记录
	private LinearLayout recordListLayout;
	private RelativeLayout todayLayout, weekLayout, monthLayout,
			threeMonthLayout, allLayout;
	private TextView todayText, weekText, monthText, threeMonthText,
			todayMoneyText, weekMoneyText, monthMoneyText, threeMonthMoneyText,
			sumMoneyText;
	/**
	 * Formatted as yyyy-MM-dd in initData and reused unchanged by onClick, so they stay fixed from
	 * fragment setup even if the day changes while it is alive.
	 */
	private String todayDate, weekStartDate, monthStartDate, threeMonthStartDate;
	// 没有记录
	private RelativeLayout emptyLayout;
	/**
	 * Set only by initTitle, so onVisible can refetch only after that first request has been made.
	 */
	private boolean recordsRequested = false;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_record;
	}

	@Override
	protected void initView() {
		recordListLayout = (LinearLayout) getActivity().findViewById(
				R.id.ll_hava_record);
		emptyLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_no_record);
		backButton = (Button) getActivity().findViewById(R.id.btn_left_title_record);
		searchButton = (Button) getActivity().findViewById(R.id.btn_right_title_record);
		messageLayout = (RelativeLayout) getActivity().findViewById(
				R.id.rl_message_record);
		messageCountText = (TextView) getActivity().findViewById(
				R.id.tv_message_count_record);
		balanceText = (TextView) getActivity().findViewById(R.id.tv_balance_record);
		rechargeButton = (Button) getActivity().findViewById(R.id.btn_charge_r);
		todayLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_today);
		todayText = (TextView) getActivity().findViewById(R.id.tv_today);
		weekLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_week);
		weekText = (TextView) getActivity().findViewById(R.id.tv_week);
		monthLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_month);
		monthText = (TextView) getActivity().findViewById(R.id.tv_month);
		threeMonthLayout = (RelativeLayout) getActivity()
				.findViewById(R.id.rl_3month);
		threeMonthText = (TextView) getActivity().findViewById(R.id.tv_3month);
		allLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_all);
		todayMoneyText = (TextView) getActivity().findViewById(R.id.tv_today_money);
		weekMoneyText = (TextView) getActivity().findViewById(R.id.tv_week_money);
		monthMoneyText = (TextView) getActivity().findViewById(R.id.tv_month_money);
		threeMonthMoneyText = (TextView) getActivity().findViewById(
				R.id.tv_three_month_money);
		sumMoneyText = (TextView) getActivity().findViewById(R.id.tv_sum_money);
		searchButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		rechargeButton.setOnClickListener(this);
		todayLayout.setOnClickListener(this);
		weekLayout.setOnClickListener(this);
		monthLayout.setOnClickListener(this);
		threeMonthLayout.setOnClickListener(this);
		allLayout.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// One formatter is shared with DateRangeUtils so every range start uses the same
		// yyyy-MM-dd form as today's date.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date();
		// 今日时间
		todayDate = df.format(today);
		// 一星期时间
		weekStartDate = DateRangeUtils.getDateByRange(df, "one_week");
		// 一个月时间
		monthStartDate = DateRangeUtils.getDateByRange(df, "one_month");
		// Each row label reads as start, a dash, then today; the today row shows only the single
		// date.
		threeMonthStartDate = DateRangeUtils.getDateByRange(df, "three_month");
		todayText.setText(todayDate);
		weekText.setText(weekStartDate + "—" + todayDate);
		monthText.setText(monthStartDate + "—" + todayDate);
		threeMonthText.setText(threeMonthStartDate + "—" + todayDate);
	}

	@Override
	protected void initListener() {
	}

	/**
	 * Refetch happens only when the inherited isFragmentVisible flag is set and initTitle has
	 * already run, which keeps onVisible from requesting before setup.
	 */
	@Override
	protected void onVisible() {
		// 请求记录相关数据
		if (isFragmentVisible && recordsRequested) {
			requestRecords();
		}
	}

	@Override
	protected void initTitle() {
		// 请求记录相关数据
		recordsRequested = true;
		// The flag is set before the request so that later visibility changes refresh the data
		// too.
		requestRecords();
	}

	/** 请求记录相关数据 */
	private void requestRecords() {
		// 添加红点
		loadUnreadCount();
		// 网络请求消费记录数据
		if (ConfigPrefs.getUserId() == 0) {
			// A stored user id of 0 is treated as not logged in: only a toast appears, and no
			// balance or totals are requested, though the unread count above was still requested.
			showToast("获取数据失败");
		} else {
			// 获取消费总额度
			UPloadBase uploadRecord = new UPloadBase();
			// Request type 37 with the user id asks for the totals; the same code 1000 passed to
			// postConsumeRecord is what onSuccess and onFailure switch on.
			uploadRecord.type = 37;
			uploadRecord.userid = ConfigPrefs.getUserId();
			// The loading view is shown before both requests; only the ApiClient callbacks hide
			// it, so the balance callback has no effect on it.
			showLoading();
			AccountFetcher.getInstance().loadBalance(this);
			ApiClient.postConsumeRecord(1000, ConsumeRecord.class,
					this, uploadRecord);
		}
	}

	/** 注册消息数回调 */
	private void loadUnreadCount() {
		AccountFetcher.getInstance().loadLeaveNote(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left_title_record:
			// 打开滑动菜单界面
			((MainActivity) getActivity()).toggleMenu();
			break;
		case R.id.btn_right_title_record: // 打开搜索界面
			// The "expense_record" flag tells SearchActivity which kind of search is opened.
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			intent.putExtra("search_flag", "expense_record");
			startActivity(intent);
			playTransition();
			break;
		case R.id.btn_charge_r: // 去充值界面
			// The "record" extra marks this screen as the origin for RechargeActivity.
			Intent rechargeIntent = new Intent(getActivity(), RechargeActivity.class);
			rechargeIntent.putExtra("jump", "record");
			startActivity(rechargeIntent);
			playTransition();
			break;
		case R.id.rl_today: // 今日按钮
			// Each period row sends its start date under the key "star_date", today as "end_date"
			// and a display title; the today row uses today for both.
			Intent todayIntent = new Intent(getActivity(), SpendRecodActivity.class);
			todayIntent.putExtra("star_date", todayDate);
			todayIntent.putExtra("end_date", todayDate);
			todayIntent.putExtra("spend_recod_title", "今天");
			startActivity(todayIntent);
			playTransition();
			break;
		case R.id.rl_week: // 一周按钮
			Intent weekIntent = new Intent(getActivity(), SpendRecodActivity.class);
			weekIntent.putExtra("star_date", weekStartDate);
			weekIntent.putExtra("end_date", todayDate);
			weekIntent.putExtra("spend_recod_title", "近一周");
			startActivity(weekIntent);
			playTransition();
			break;
		case R.id.rl_month: // 一个月
			Intent month1Intent = new Intent(getActivity(), SpendRecodActivity.class);
			month1Intent.putExtra("star_date", monthStartDate);
			month1Intent.putExtra("end_date", todayDate);
			month1Intent.putExtra("spend_recod_title", "近一个月");
			startActivity(month1Intent);
			playTransition();
			break;
		case R.id.rl_3month: // 三个月
			Intent month3Intent = new Intent(getActivity(), SpendRecodActivity.class);
			month3Intent.putExtra("star_date", threeMonthStartDate);
			month3Intent.putExtra("end_date", todayDate);
			month3Intent.putExtra("spend_recod_title", "近三个月");
			startActivity(month3Intent);
			playTransition();
			break;
		case R.id.rl_all: // 全部按钮
			Intent allIntent = new Intent(getActivity(), SpendRecodActivity.class);
			// The all-time row uses a fixed start date rather than one computed in initData.
			allIntent.putExtra("star_date", "2016-01-01");
			allIntent.putExtra("end_date", todayDate);
			allIntent.putExtra("spend_recod_title", "全部");
			startActivity(allIntent);
			playTransition();
			break;

		default:
			break;
		}
	}

	@Override
	public void onFailure(int requestCode) {
		// Loading is hidden for every failure, but only code 1000 shows a toast.
		hideLoading();

		switch (requestCode) {
		case 1000:
			showToast("获取数据失败");
			break;

		default:
			break;
		}
	}

	@Override
	public void onSuccess(int requestCode, Object response) {
		hideLoading();

		switch (requestCode) {
		case 1000:
			// item5 holds the total and decides which layout is shown; item1 to item4 are the
			// today, week, month and three-month totals.
			ConsumeRecord consumeRecord = (ConsumeRecord) response;

			if (!TextUtils.isEmpty(consumeRecord.item5)) {
				int sum = Integer.parseInt(consumeRecord.item5);
				// A total below 1 counts as no records: "0" shows the empty layout, "35" shows the
				// list with "消费35通宝币".
				if (sum < 1) { // 没有记录
					recordListLayout.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
				} else { // 有记录
					recordListLayout.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
					// 显示消费总额
					sumMoneyText.setText("消费" + consumeRecord.item5 + "通宝币");
					// 显示今日消费额度
					if (!TextUtils.isEmpty(consumeRecord.item1)) {
						todayMoneyText.setText("消费" + consumeRecord.item1
								+ "通宝币");
					}
					// A period total that comes back empty leaves that row's earlier text
					// unchanged.
					if (!TextUtils.isEmpty(consumeRecord.item2)) {
						weekMoneyText
								.setText("消费" + consumeRecord.item2 + "通宝币");
					}
					if (!TextUtils.isEmpty(consumeRecord.item3)) {
						monthMoneyText.setText("消费" + consumeRecord.item3
								+ "通宝币");
					}
					if (!TextUtils.isEmpty(consumeRecord.item4)) {
						threeMonthMoneyText.setText("消费" + consumeRecord.item4
								+ "通宝币");
					}
				}
			} else {
				// An empty total is handled like zero and shows the empty layout.
				recordListLayout.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			}
			break;

		default:
			// Any other request code ends in the failure toast, even on success.
			showToast("获取数据失败");
			break;
		}
	}

	/** 广告记录消息回调方法 */
	@Override
	public void onLeaveNote(String leaveNote) {
		// Same rule as the recharge screen: empty hides the badge, otherwise it shows, and
		// MainActivity's badge follows.
		if (!TextUtils.isEmpty(leaveNote)) {
			messageLayout.setVisibility(View.VISIBLE);
			// Counts above 99 show as "99+", so "120" becomes "99+".
			if (Integer.parseInt(leaveNote) > 99) {
				messageCountText.setText("99+");
			} else {
				messageCountText.setText(leaveNote);
			}
			// 设置标题栏提示信息可见
			((MainActivity) getActivity()).setBadgeVisible(true);
		} else {
			messageLayout.setVisibility(View.GONE);
			// 设置标题栏提示信息不可见
			((MainActivity) getActivity()).setBadgeVisible(false);
		}
	}

	@Override
	public void onBalance(String data) {
		if (!TextUtils.isEmpty(data)) {
			// The balance arrives in hundredths and is divided by 100: "1250" shows "12.5" and
			// "100" shows "1.0", because a double is concatenated to text. Zero, negative or empty
			// input shows "0".
			if (Integer.parseInt(data) > 0) {
				double balance = Double.valueOf(data) / 100;
				// 显示余额
				balanceText.setText(balance + "");
			} else {
				// 显示余额
				balanceText.setText("0");
			}
		} else {
			// 显示余额
			balanceText.setText("0");
		}
	}

}
