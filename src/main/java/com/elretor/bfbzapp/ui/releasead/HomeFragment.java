/*
 * Fills the home dashboard from one type-38 request: listed-ad count, balance, consumption and
 * shown count, with the colors of the top area and host root chosen by whether any ad is listed.
 * Every successful reply, and a failure of request 1000, is followed by a request for the unread
 * message count, whose reply sets the message bar and host badge. Buttons for all ads and release
 * set the "flag" preference before switching fragment, which AllAdFragment reads and clears to
 * show a back arrow.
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
import com.elretor.bfbzapp.share.AccountFetcher;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.entities.HomeInfo;
import com.elretor.bfbzapp.entities.UPloadBase;
import com.elretor.bfbzapp.ui.BaseFragment;
import com.elretor.bfbzapp.ui.activity.MainActivity;
import com.elretor.bfbzapp.ui.activity.RechargeActivity;

public class HomeFragment extends BaseFragment implements View.OnClickListener, ApiClient.ResultCallback, AccountFetcher.LeaveCallback {
    /**
     * Becomes true in initTitle, so onVisible reloads the dashboard only after the first setup.
     */
    private boolean loaded = false;

    private TextView consumptionText;
    private TextView balanceText;
    private TextView adCountText;
    private TextView showText;
    private TextView messageCount;
    private Button chargeButton;
    private Button titleLeftButton;
    private Button allAdButton;
    private RelativeLayout hasAdLayout;
    private RelativeLayout releaseLayout;
    private RelativeLayout messageLayout;
    private LinearLayout topLayout;
    private View noAdView;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void initView() {
        // Looked up through the host activity, so the layout must be attached to it when this
        // runs.
        titleLeftButton = (Button) getActivity().findViewById(R.id.btn_left_title_home);
        messageLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_message);
        messageCount = (TextView) getActivity().findViewById(R.id.tv_message_count);
        adCountText = (TextView) getActivity().findViewById(R.id.tv_ad);
        balanceText = (TextView) getActivity().findViewById(R.id.tv_balance);
        chargeButton = (Button) getActivity().findViewById(R.id.btn_charge_h);
        allAdButton = (Button) getActivity().findViewById(R.id.btn_all_ad);
        consumptionText = (TextView) getActivity().findViewById(R.id.tv_consumption);
        showText = (TextView) getActivity().findViewById(R.id.tv_show);
        releaseLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_release);
        topLayout = (LinearLayout) getActivity().findViewById(R.id.ll_top);
        noAdView = getActivity().findViewById(R.id.rl_no_ad);
        hasAdLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_1);
        titleLeftButton.setOnClickListener(this);
        chargeButton.setOnClickListener(this);
        allAdButton.setOnClickListener(this);
        releaseLayout.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initTitle() {
        loaded = true;
        loadHomeInfo();
    }


    @Override
    protected void onVisible() {
        // After the first setup, every return to this fragment fetches fresh figures.
        if (isFragmentVisible && loaded) {
            loadHomeInfo();
        }
    }

    public void loadHomeInfo() {
        int userId = ConfigPrefs.getUserId();
        // A user id of 0 means no signed-in user. Only a toast is shown, and no request or unread
        // fetch follows.
        if (userId == 0) {
            showToast("获取数据失败");
        } else {
            UPloadBase uPloadBase = new UPloadBase();
            uPloadBase.type = 38;
            uPloadBase.userid = userId;
            showLoading();
            ApiClient.postHomeInfo(1000, HomeInfo.class, this, uPloadBase);
        }
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        hideLoading();
        if (requestCode == 1000) {
            HomeInfo homeInfo = (HomeInfo) result;
            // item1 is the listed-ad count. A positive count switches to the blue ad panel and is
            // saved as issue_ad_count. AllAdFragment uses that value to choose its empty view. A
            // zero, or an empty value, clears the saved count and shows the gray no-ad state.
            if (!TextUtils.isEmpty(homeInfo.item1) && Integer.parseInt(homeInfo.item1) > 0) {
                adCountText.setText(homeInfo.item1);
                noAdView.setVisibility(View.GONE);
                hasAdLayout.setVisibility(View.VISIBLE);
                topLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                ((MainActivity) getActivity()).setRootBackground(R.color.blue);
                //将上架的广告数量存入本地
                ConfigPrefs.putString("issue_ad_count", homeInfo.item1);
            }else{
                ConfigPrefs.putString("issue_ad_count", "");
                showNoAd();
            }
            if (!TextUtils.isEmpty(homeInfo.item2)) {
                // item2 is in hundredths. For example, "1250" becomes 12.5 and shows as "12.5". A
                // zero or negative value shows as "0".
                double balance = Double.valueOf(homeInfo.item2) / 100.0;
                if (balance > 0) {
                    balanceText.setText("" + balance);
                }else {
                    balanceText.setText("0");
                }
            }
            if (!TextUtils.isEmpty(homeInfo.item3)) {
                consumptionText.setText(homeInfo.item3);
            }
            if (!TextUtils.isEmpty(homeInfo.item4)) {
                showText.setText(homeInfo.item4);
            }
        }
        // The unread count is fetched after every successful reply, so the message bar follows
        // each dashboard refresh.
        AccountFetcher.getInstance().loadLeaveNote(this);
    }

    @Override
    public void onFailure(int requestCode) {
        hideLoading();
        if (requestCode == 1000) {
            showToast("获取数据失败");
            // A failed request falls back to the gray no-ad look, with the same colors as a zero
            // count.
            showNoAd();
            AccountFetcher.getInstance().loadLeaveNote(this);
        }
    }

    private void showNoAd() {
        noAdView.setVisibility(View.VISIBLE);
        hasAdLayout.setVisibility(View.GONE);
        topLayout.setBackgroundColor(getResources().getColor(R.color.home_gray));
        ((MainActivity) getActivity()).setRootBackground(R.color.home_gray);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left_title_home:
                ((MainActivity) getActivity()).toggleMenu();
                break;
            case R.id.btn_charge_h:
                Intent rechargeIntent = new Intent(getActivity(), RechargeActivity.class);
                rechargeIntent.putExtra("jump", "home");
                startActivity(rechargeIntent);
                playTransition();
                break;
            case R.id.btn_all_ad:
                // The flag is saved before switching, so AllAdFragment finds it on its next
                // readFlag and goes back to fragment 0 from there.
                ConfigPrefs.putString("flag", "flag_home");
                ((MainActivity) getActivity()).switchFragment(1);
                break;
            case R.id.rl_release:
                // The same flag is left for the release screen. It stays set until AllAdFragment's
                // readFlag clears it.
                ConfigPrefs.putString("flag", "flag_home");
                ((MainActivity) getActivity()).switchFragment(3);
                break;
        }
    }

    @Override
    public void onLeaveNote(String result) {
        // Only a positive count shows the bar and badge. For example, "0" hides both, and "120"
        // shows "99+".
        if (!TextUtils.isEmpty(result) && Integer.parseInt(result) >  0) {
            messageLayout.setVisibility(View.VISIBLE);
            if (Integer.parseInt(result) > 99) {
                messageCount.setText("99+");
            } else {
                messageCount.setText(result);
            }
            ((MainActivity) getActivity()).setBadgeVisible(true);
        } else {
            messageLayout.setVisibility(View.GONE);
            ((MainActivity) getActivity()).setBadgeVisible(false);
        }
    }
}
