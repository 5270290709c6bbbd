/*
 * Loading dialog that a touch outside cannot close. If it is still showing 30 seconds after the
 * last show call, it closes itself and shows a timeout toast.
 */
package com.elretor.bfbzapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.elretor.bfbzapp.AppApplication;
import com.elretor.bfbzapp.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.Dialog);
        this.setCanceledOnTouchOutside(false);
        this.setContentView(R.layout.dialog_loading);
    }

    /**
     * Any message this handler receives dismisses the dialog, if it is visible, and shows the
     * toast.
     */
    Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                if (LoadingDialog.this.isShowing()) {
                    LoadingDialog.this.dismiss();
                    Toast.makeText(AppApplication.getAppContext(), "请求超时", Toast.LENGTH_SHORT).show();


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void show() {
        super.show();
        // Clearing pending messages first restarts the 30-second timer on each show, so a timeout
        // left over from an earlier show cannot fire early.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendEmptyMessageDelayed(1, 30000);
    }


}
