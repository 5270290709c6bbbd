/*
 * Bottom sheet that lets the user take a photo or pick one from the album. It reuses the
 * BottomButtonDialog click flow and relabels its two buttons. Both actions are delegated to a
 * CameraHelper, which receives the activity together with request code 66 or 67. Cancel is
 * forwarded to an optional listener.
 */
package com.elretor.bfbzapp.ui.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.CameraHelper;

public class PhotoPickDialog extends BottomButtonDialog {




    private PhotoPickListener listener;



    private CameraHelper photoHelper;
    /**
     * These codes are static and not final, so reassigning them changes the code that every
     * instance passes to the helper.
     */
    public static int cameraRequestCode = 66;
    public static int albumRequestCode = 67;
    private Activity activity;


    public PhotoPickDialog(Activity context, PhotoPickListener listener) {
        super(context);
        this.listener = listener;
        this.activity = context;
        this.photoHelper = CameraHelper.getInstance(activity);
        this.firstButton.setText("拍照");
        this.secondButton.setText("相册");
    }


    @Override
    public void onCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onCamera() {

        photoHelper.openCamera(activity, cameraRequestCode);

    }

    @Override
    public void onAlbum() {


        photoHelper.openAlbum(activity, albumRequestCode);
    }


    /**
     * 弹窗之前 与屏幕同宽 重写show 方法
     */
    @Override
    public void show() {


        // Gravity, animation and full screen width are set on each show before super.show, so they
        // apply to the window as it appears.
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);//此处可以设置dialog显示的位置，这里是底部显示
        window.setWindowAnimations(R.style.slide_dialog); //设置窗口弹出动画

        Display displays = activity.getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = displays.getWidth();   //宽度设置为屏幕宽度

        getWindow().setAttributes(p);

        super.show();
    }


    public interface PhotoPickListener {

        void onCancel();

    }


}
