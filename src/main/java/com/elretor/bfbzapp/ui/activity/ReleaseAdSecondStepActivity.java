/*
 * Second step of publishing an ad. The user fills a square slot and a rectangle slot with an
 * image, either picked from the gallery or taken with the camera and cropped. The publish button
 * is enabled only when both slots hold a bitmap. Publishing uploads both images in turn, checks
 * the account balance against the charge passed in the intent, posts the ad JSON, and then opens
 * the finish screen. The product fields come from the launching intent, and if any of them is
 * empty, every image or publish click shows a toast instead. The shared flag isSquareSelected
 * decides which slot an incoming picture fills.
 */
package com.elretor.bfbzapp.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.api.ApiClient;
import com.elretor.bfbzapp.share.AccountFetcher;
import com.elretor.bfbzapp.share.BitmapDecoder;
import com.elretor.bfbzapp.share.CameraHelper;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.entities.AdReleaseFinishDown;
import com.elretor.bfbzapp.entities.AdReleaseToJson;
import com.elretor.bfbzapp.entities.UPloadBase;
import com.elretor.bfbzapp.entities.UploadBitmap;
import com.elretor.bfbzapp.ui.BaseActivity;
import com.elretor.bfbzapp.ui.dialog.ChargeHintDialog;
import com.elretor.bfbzapp.ui.dialog.PhotoPickDialog;

import java.io.IOException;

public class ReleaseAdSecondStepActivity extends BaseActivity implements
        View.OnClickListener, ApiClient.ResultCallback, AccountFetcher.BalanceCallback,
        PhotoPickDialog.PhotoPickListener, ChargeHintDialog.ChargeListener {
    private ImageView backButton;
    private TextView titleText;
    private ImageView squareImageView;
    private ImageView rectangleImageView;
    private Button issueButton;
    private PhotoPickDialog photoDialog;
    private Bitmap currentBitmap;
    private Bitmap squareBitmap;
    private Bitmap rectangleBitmap;
    private String webId;
    private String productId;
    private String productName;
    private String adTitle;
    private String adDescribe;
    private int autoIssue;
    /**
     * Read from the intent with a default of 0 when the extra is missing, and compared in
     * onBalance against the balance divided by 100.
     */
    private int issueNeedMoney;
    private ChargeHintDialog rechargeDialog;
    /**
     * Set by the square or rectangle click just before the picker opens, and read again when the
     * result returns in onActivityResult, which may be after the camera and crop round trip.
     */
    private boolean isSquareSelected = true;
    /**
     * Starts true, and only initListener clears it.
     */
    private boolean productInfoValid = true;
    /**
     * Holds the camera's output uri between the camera result (66) and the crop result (68),
     * because the crop writes its output back to this same uri.
     */
    public Uri photoUri;

    /**
     * Server URLs returned by the two uploads. buildAdJson reads both fields.
     */
    private String squarePicUrl;
    private String rectanglePicUrl;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_release_ad_second_step;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        backButton = (ImageView) findViewById(R.id.iv_title_left);
        titleText = (TextView) findViewById(R.id.tv_title_middle);
        squareImageView = (ImageView) findViewById(R.id.iv_issue_square);
        rectangleImageView = (ImageView) findViewById(R.id.iv_issue_rectangle);
        issueButton = (Button) findViewById(R.id.btn_issue);

        backButton.setOnClickListener(this);
        squareImageView.setOnClickListener(this);
        rectangleImageView.setOnClickListener(this);
        issueButton.setOnClickListener(this);

        titleText.setText("发布广告");
    }

    @Override
    protected void initTitle() {
    }

    @Override
    protected void initListener() {
        webId = getIntent().getStringExtra("webID");
        productId = getIntent().getStringExtra("productid");
        productName = getIntent().getStringExtra("productName");
        adTitle = getIntent().getStringExtra("title");
        adDescribe = getIntent().getStringExtra("describe");
        // Missing int extras default to 0, so neither autoIssue nor issueNeedMoney affects
        // productInfoValid.
        autoIssue = getIntent().getIntExtra("isautoissue", 0);
        issueNeedMoney = getIntent().getIntExtra("issue_need_money", 0);
        // TextUtils.isEmpty treats null as empty, so an extra that is absent also marks the
        // product info invalid.
        if (TextUtils.isEmpty(webId) || TextUtils.isEmpty(productId)
                || TextUtils.isEmpty(productName) || TextUtils.isEmpty(adTitle)
                || TextUtils.isEmpty(adDescribe)) {
            productInfoValid = false;
        }
    }

    /**
     * isRectangle 0 selects the square message when the bitmap is missing, and any other value
     * selects the rectangle message. requestCode decides which onSuccess branch handles the
     * reply.
     */
    private void uploadImage(Bitmap bitmap, int requestCode, int isRectangle) {
        if (bitmap == null) {
            if (isRectangle == 0) {
                showToast("未获取到正方形图");
            } else {
                showToast("未获取到长方形图");
            }
        } else {
            UPloadBase uploadBase = new UPloadBase();
            uploadBase.type = 5;
            uploadBase.userid = ConfigPrefs.getUserId();
            // The spinner shown here is cleared by hideLoading in onSuccess or onFailure when the
            // upload replies.
            showLoading();
            ApiClient.uploadBitmap(bitmap, requestCode, UploadBitmap.class,
                    this, uploadBase);
        }
    }

    /**
     * The background color mirrors the enabled state, orange when the button can be used and grey
     * when it cannot. In this activity only refreshIssueButton calls this method.
     */
    private void setIssueButtonEnabled(boolean isEnabled) {
        if (isEnabled) {
            issueButton.setEnabled(true);
            issueButton.setBackgroundColor(getResources().getColor(
                    R.color.orange));
        } else {
            issueButton.setEnabled(false);
            issueButton.setBackgroundColor(getResources().getColor(
                    R.color.text_black4));
        }
    }

    /**
     * Creates the dialog lazily on first use and reuses it afterwards, with this activity
     * receiving the pick callbacks.
     */
    private void showPhotoDialog() {
        if (photoDialog == null) {
            photoDialog = new PhotoPickDialog(this, this);
            photoDialog.show();
        } else if (photoDialog != null) {
            photoDialog.show();
        }
    }

    private void requestPriceCheck() {
        AccountFetcher.getInstance().loadBalance(this);
    }

    /**
     * Creates the dialog once and does not show it again while it is already visible, so repeated
     * low-balance replies do not stack dialogs.
     */
    private void showRechargeDialog() {
        if (rechargeDialog != null && !rechargeDialog.isShowing()) {
            rechargeDialog.show();
        } else if (rechargeDialog == null) {
            rechargeDialog = new ChargeHintDialog(this, this);
            rechargeDialog.show();
        }
    }

    @Override
    public void onBalance(String response) {
        // An empty response, a balance of 0 or less, or a balance below issueNeedMoney after
        // dividing by 100 all lead to the recharge dialog. Otherwise the ad is posted as request
        // 1003. For example, with response "1500" the balance is 15.0, so issueNeedMoney 20 shows
        // the dialog and issueNeedMoney 10 posts the ad. The response must be an integer string,
        // because Integer.parseInt reads it first.
        if (!TextUtils.isEmpty(response)) {
            int balance = Integer.parseInt(response);
            if (balance > 0) {
                double balanceD = Double.valueOf(response);
                double myMoney = balanceD / 100;
                if (issueNeedMoney > myMoney) {
                    showRechargeDialog();
                } else {
                    String adApplyConetent = buildAdJson();
                    ApiClient.postAdReleaseFinish(1003,
                            AdReleaseFinishDown.class, this,
                            adApplyConetent);
                }
            } else {
                showRechargeDialog();
            }
        } else {
            showRechargeDialog();
        }
    }

    @Override
    public void onSuccess(int requestCode, Object response) {
        hideLoading();
        // Publishing is a fixed chain: 1000 uploads the square image, 1002 uploads the rectangle
        // image, a balance check follows, and 1003 posts the ad. Each step starts only when the
        // one before succeeds, so buildAdJson always sees both picture URLs.
        if (requestCode == 1000) {
            UploadBitmap uBitmap = (UploadBitmap) response;
            // Code 1 with a non-empty value means success, and 1001 means the file was rejected as
            // too large. Any other code, or code 1 with an empty value, shows a generic failure.
            if (uBitmap.code == 1) {
                if (!TextUtils.isEmpty(uBitmap.value)) {
                    squarePicUrl = uBitmap.value;
                    // hideLoading() runs above, but uploadImage shows it again, so the spinner stays
                    // up during the second upload.
                    uploadImage(rectangleBitmap, 1002, 1);
                } else {
                    showToast("上传失败");
                }
            } else if (uBitmap.code == 1001) {
                showToast("文件太大");
            } else {
                showToast("上传失败");
            }
        } else if (requestCode == 1002) {
            UploadBitmap uBitmap = (UploadBitmap) response;
            if (uBitmap.code == 1) {
                if (!TextUtils.isEmpty(uBitmap.value)) {
                    rectanglePicUrl = uBitmap.value;
                    // 正方形和长方形都上传完成之后，再进行其他业务的请求
                    requestPriceCheck();
                } else {
                    showToast("上传失败");
                }
            } else if (uBitmap.code == 1001) {
                showToast("文件太大");
            } else {
                showToast("上传失败");
            }
        } else if (requestCode == 1003) {
            // putExtra needs AdReleaseFinishDown to be Serializable or Parcelable. This activity
            // is not finished here, so pressing back from the finish screen returns to it.
            AdReleaseFinishDown adRelease = (AdReleaseFinishDown) response;
            Intent intent = new Intent(ReleaseAdSecondStepActivity.this,
                    ReleaseAdFinishActivity.class);
            intent.putExtra("adRelease", adRelease);
            startActivity(intent);
            hideKeyboard();
        }
    }

    @Override
    public void onFailure(int requestCode) {
        // Every request code, including the 1003 ad post, ends up with the same upload-failed
        // toast.
        hideLoading();
        showToast("上传失败");
    }

    /**
     * productId must hold a decimal integer, because Integer.parseInt converts it. The ad title
     * goes into Name, the description into remark, and the two uploaded URLs into Pic and
     * secondPic.
     */
    public String buildAdJson() {
        AdReleaseToJson adRelease = new AdReleaseToJson();
        adRelease.type = 1;
        adRelease.unionids = webId;
        adRelease.isautoissue = autoIssue;
        AdReleaseToJson.BaifaBaiZhongInfo info = new AdReleaseToJson.BaifaBaiZhongInfo();
        info.productid = Integer.parseInt(productId);
        info.productName = productName;
        info.userid = ConfigPrefs.getUserId();
        info.Name = adTitle;
        info.remark = adDescribe;
        info.Pic = squarePicUrl;
        info.secondPic = rectanglePicUrl;
        info.title = "";
        adRelease.info = info;
        return new Gson().toJson(adRelease);
    }

    @Override
    public void onCharge() {
        Intent intent = new Intent(this, RechargeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCancel() {
    }

    /**
     * The aspect ratio follows the width and height passed. The crop writes back
     * over the input uri and returns no bitmap data, so the result has to be read from photoUri.
     */
    private void cropImage(Uri uri, int width, int height, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // outputX and outputY reuse the same numbers as the aspect values. As called from
        // onActivityResult, the saved crop is exactly 150×150 for the square slot or 300×150 for
        // the rectangle slot.
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 66 sends the camera photo to cropImage, and 68 is the crop request code that cropImage
        // passes on. 67 decodes a file path taken from the returned intent. Every path stores the
        // image in whichever slot isSquareSelected points to. A cancelled pick or crop changes
        // nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 67:
                // The path is resolved from the gallery result intent. If decoding returns null,
                // both slots and the button state stay unchanged.
                String path = BitmapDecoder.getImagePath(this, data);
                currentBitmap = BitmapDecoder.decodeBitmap(path);
                if (currentBitmap != null) {
                    if (isSquareSelected) {
                        squareBitmap = currentBitmap;
                        squareImageView.setImageBitmap(currentBitmap);
                        refreshIssueButton();
                    } else {
                        rectangleBitmap = currentBitmap;
                        rectangleImageView.setImageBitmap(currentBitmap);
                        refreshIssueButton();
                    }
                }
                break;
            case 66:
                // The uri comes from the CameraHelper instance, so it points to the file the
                // camera wrote.
                photoUri = CameraHelper.getInstance(this).getPhotoUri();
                // Only the width changes with the slot: 150 gives a 1:1 square crop and 300 gives
                // a 2:1 rectangle, with the height fixed at 150.
                cropImage(photoUri, isSquareSelected ? 150 : 300, 150, 68);
                break;
            case 68:
                if (photoUri != null) {
                    // The result intent must be non-null even though the image itself is read from
                    // photoUri and not from the intent.
                    if (data != null) {
                        ContentResolver cr = this.getContentResolver();
                        try {
                            // Clearing currentBitmap first means a failed getBitmap leaves it
                            // null, so no slot is overwritten.
                            currentBitmap = null;
                            currentBitmap = android.provider.MediaStore.Images.Media
                                    .getBitmap(cr, photoUri);
                            if (currentBitmap != null) {
                                if (isSquareSelected) {
                                    squareBitmap = currentBitmap;
                                    squareImageView.setImageBitmap(currentBitmap);
                                    refreshIssueButton();
                                } else {
                                    rectangleBitmap = currentBitmap;
                                    rectangleImageView
                                            .setImageBitmap(currentBitmap);
                                    refreshIssueButton();
                                }
                            }
                        } catch (IOException e) {
                            // A read failure is only logged, and the slot keeps its previous
                            // image.
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_left:
                finish();
                hideKeyboard();
                break;
            // The flag must be set before the dialog opens, because the picked image is stored by
            // reading it later in onActivityResult.
            case R.id.iv_issue_square:
                if (productInfoValid) {
                    isSquareSelected = true;
                    showPhotoDialog();
                } else {
                    showToast("未获取到发布的产品信息");
                }
                break;
            case R.id.iv_issue_rectangle:
                if (productInfoValid) {
                    isSquareSelected = false;
                    showPhotoDialog();
                } else {
                    showToast("未获取到发布的产品信息");
                }
                break;
            case R.id.btn_issue:
                if (productInfoValid) {
                    // Publishing always starts with the square upload as request 1000, and
                    // onSuccess chains the rest. refreshIssueButton enables this button only once
                    // both bitmaps are set.
                    uploadImage(squareBitmap, 1000, 0);
                } else {
                    showToast("未获取到发布的产品信息");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After finishing, the event is still passed to super, and its return value is what the
        // method returns.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            hideKeyboard();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs after each image is stored, so the button follows whether both slots are filled.
     */
    private void refreshIssueButton() {
        if (squareBitmap != null && rectangleBitmap != null) {
            setIssueButtonEnabled(true);
        } else {
            setIssueButtonEnabled(false);
        }
    }

}
