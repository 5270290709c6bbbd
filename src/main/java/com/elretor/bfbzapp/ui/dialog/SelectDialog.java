/*
 * Dialog that shows a titled list of strings and reports which position was tapped. The
 * constructor only stores its arguments. onCreate inflates the layout and builds a
 * MySelectDialogAdapter from the starting position and the items. It then wires the row and delete
 * clicks, sets the title and sizes the window. Tapping a row updates and refreshes the adapter,
 * calls the listener with the position and closes the dialog. The delete icon closes the dialog
 * without calling the listener.
 */
package com.elretor.bfbzapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.ui.adapter.MySelectDialogAdapter;

import java.util.List;

public class SelectDialog extends Dialog {
    private Context context;
    private int selectedPosition;
    private List<String> items;
    private MySelectDialogAdapter.OnItemSelectListener listener;
    private MySelectDialogAdapter adapter;
    private String title;

    private TextView titleView;
    private ListView listView;
    private ImageView deleteView;

    /**
     * selectedPosition and items go to the adapter as given. The listener is called on every row
     * tap without a null check, so it must not be null.
     */
    public SelectDialog(Context context, int selectedPosition, List<String> items, MySelectDialogAdapter.OnItemSelectListener listener, String title) {
        super(context, R.style.Dialog);
        this.context = context;
        this.selectedPosition = selectedPosition;
        this.items = items;
        this.listener = listener;
        this.title = title;
    }


    private void applyWindowWidth() {

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = (int) (width * 0.8);
        // Height equals width, so the dialog is square: a 1080-pixel-wide screen gives 864 by 864
        // pixels.
        lp.height = (int) (width * 0.8);
        this.getWindow().setAttributes(lp);
    }


    /**
     * Private overload that takes a String. A null or empty title leaves whatever text the layout
     * already holds.
     */
    private void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.dialog_title_tv);
        deleteView = (ImageView) findViewById(R.id.my_dialog_delete);
        listView = (ListView) findViewById(R.id.dialog_listview);

        adapter = new MySelectDialogAdapter(context, selectedPosition, items);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (adapter != null) {
                    adapter.setItemIndex(position);
                    adapter.notifyDataSetChanged();
                    listener.onItemSelected(position);
                    dismiss();
                }
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The title is applied last, after titleView has been found above. Calling this before the
        // lookup would act on a null view.
        setTitle(title);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_my_select);
        bindViews();
        applyWindowWidth();


    }


}
