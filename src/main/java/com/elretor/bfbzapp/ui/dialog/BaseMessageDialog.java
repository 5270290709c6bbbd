/*
 * Shows a titled message dialog with a close icon, sized to 80% of the screen width. The
 * constructor inflates the layout, then binds views and applies the width, so the title is fixed
 * at construction while the message can be set or changed later through setMessage. Tapping the
 * close icon dismisses the dialog.
 */
package com.elretor.bfbzapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.DisplayUtils;

public class BaseMessageDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String title;

    private TextView titleView;
    private TextView messageView;

    private ImageView closeView;


    /**
     * The layout must be set before bindViews runs, because findViewById only finds views once the
     * content view exists.
     */
    public BaseMessageDialog(Context context, String title) {
        super(context, R.style.Dialog);
        setContentView(R.layout.dialog_base_layout);

        this.context = context;
        this.title = title;

        bindViews();

        applyWindowWidth();

    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.tv_base_dialog_title);
        messageView = (TextView) findViewById(R.id.tv_base_dialog);

        closeView = (ImageView) findViewById(R.id.iv_base_dialog_close);

        titleView.setText(title);

        closeView.setOnClickListener(this);

    }


    private void applyWindowWidth() {

        int screenW = DisplayUtils.getScreenWidth(context);

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // Example: a 1080-pixel-wide screen gives 864 pixels; the cast drops any fraction, and the
        // height wraps the content.
        lp.width = (int) (screenW * 0.8);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(lp);
    }

    public void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        } else {
            messageView = (TextView) findViewById(R.id.tv_base_dialog);
            messageView.setText(message);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_base_dialog_close:
                dismiss();
                break;
        }
    }
}
