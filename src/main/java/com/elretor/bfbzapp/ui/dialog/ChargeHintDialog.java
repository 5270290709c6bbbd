/*
 * Hint dialog that offers a charge action. The constructor only stores the listener and context.
 * onCreate inflates the layout, binds the clickable charge area and the close button, and then
 * sets the window width. Tapping the charge area calls the listener's onCharge and then dismisses
 * the dialog. The close button only dismisses it.
 */
package com.elretor.bfbzapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elretor.bfbzapp.R;

public class ChargeHintDialog extends Dialog implements View.OnClickListener {
    private ChargeListener listener;
    private Context context;
    private LinearLayout chargeLayout;
    private Button closeButton;

    public ChargeHintDialog(Context context, ChargeListener listener) {
        super(context, R.style.Dialog);
        // The listener is called without a null check, so it must not be null by the time the
        // charge area is tapped.
        this.listener = listener;
        this.context = context;
    }


    private void applyWindowWidth() {

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // The width is the default display's width in pixels. The dialog takes 80% of it, for
        // example 720 becomes 576, and its height wraps the content.
        int width = outMetrics.widthPixels;

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = (int) (width * 0.8);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(lp);
    }

    private void bindViews() {
        chargeLayout = (LinearLayout) findViewById(R.id.ll_charge_dialog);
        closeButton = (Button) this.findViewById(R.id.btn_closed_dialog);

        chargeLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_charge_dialog:
                listener.onCharge();
                dismiss();
                break;

            case R.id.btn_closed_dialog:
                dismiss();
                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hint_charge);
        // Views can only be bound after setContentView, because findViewById needs the inflated
        // layout.
        bindViews();
        applyWindowWidth();


    }


    /**
     * Callback for the charge action. It is invoked once per tap on the charge area, just before
     * the dialog closes.
     */
    public interface ChargeListener {

        void onCharge();
    }

}
