/*
 * Base class for a dialog with a cancel button and two action buttons, whose behaviour subclasses
 * supply through onCancel, onCamera and onAlbum. Each button click goes through onClick, which
 * calls the matching hook and then dismisses the dialog.
 */
package com.elretor.bfbzapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.elretor.bfbzapp.R;

public abstract class BottomButtonDialog extends Dialog implements View.OnClickListener {

    protected Context context;
    protected Button cancelButton;
    protected Button firstButton;
    protected Button secondButton;


    public BottomButtonDialog(Context context) {
        this(context, true);
    }

    /**
     * The cancelable flag only controls closing by a touch outside the dialog. The buttons are
     * looked up right after setContentView, and this instance is set as their click listener.
     */
    public BottomButtonDialog(Context context, boolean cancelable) {
        super(context, R.style.Dialog);
        setCanceledOnTouchOutside(cancelable);
        setContentView(R.layout.dialog_bottom);
        this.context = context;
        cancelButton = (Button) this.findViewById(R.id.btn_cancle);
        firstButton = (Button) this.findViewById(R.id.btn_one);
        secondButton = (Button) this.findViewById(R.id.btn_two);

        cancelButton.setOnClickListener(this);
        firstButton.setOnClickListener(this);
        secondButton.setOnClickListener(this);
    }


    public abstract void onCancel();

    public abstract void onCamera();

    public abstract void onAlbum();


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_one:
                onCamera();
                // The 100 ms sleep runs on the calling thread after the action hook returns and
                // before the dialog is dismissed.
                pauseBriefly();
                break;
            case R.id.btn_two:
                onAlbum();
                pauseBriefly();
                break;
            case R.id.btn_cancle:
                onCancel();
                break;


        }
        // This runs after every button's hook, so a subclass never has to close the dialog itself.
        dismiss();
    }

    private void pauseBriefly() {
        //停顿100MS
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
