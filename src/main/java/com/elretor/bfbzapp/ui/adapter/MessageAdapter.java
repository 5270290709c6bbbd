/*
 * Lists messages with a title, time, source, sender, underlined phone number and content, and
 * offers a multi-select mode. The checked state lives in each item's isChecked flag, so recycled
 * views are ticked again from the data each time they are bound. setAllChecked updates both those
 * flags and every checkbox the adapter has created. setCheckboxShown switches the mode and clears
 * the flags on leaving it. Each tick click hands the whole item list to the registered
 * MessageListener.
 */
package com.elretor.bfbzapp.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elretor.bfbzapp.AppApplication;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.NetworkUtils;
import com.elretor.bfbzapp.entities.MessageEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private List<MessageEntity.ItemMessage> list;
    /**
     * Passed to NetworkUtils.dial when the call button of a row is tapped. Inflation uses the
     * application context instead.
     */
    private Context context;
    protected LayoutInflater mInflater;
    private boolean isShowCheckbox;
    private MessageListener onMessageListener;
    /**
     * Every holder created so far, one for each inflated row view. setAllChecked walks this list
     * to update checkboxes already on screen without a rebind.
     */
    private List<MessageViewHolder> currentViews = new ArrayList<MessageViewHolder>();

    public MessageAdapter(List<MessageEntity.ItemMessage> list, Context context) {
        this.list = list;
        this.context = context;
        this.mInflater = LayoutInflater.from(AppApplication.getAppContext());
    }

    /**
     * Resets isChecked on every item. A null list is skipped.
     */
    private void clearChecked() {
        if (list != null) {
            Iterator<MessageEntity.ItemMessage> iterator = list.iterator();
            while (iterator.hasNext()) {
                MessageEntity.ItemMessage next = iterator.next();
                next.isChecked = false;
            }
        }
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list != null && list.size() > position ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row: it reuses or creates the holder, fills the texts, sets the checkbox or toggle
     * by mode, sets the unread icon and restores the tick, then sets the listeners.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MessageViewHolder messageViewHolder;
        if (convertView == null) {
            messageViewHolder = new MessageViewHolder();
            convertView = mInflater.inflate(R.layout.item_message, parent, false);
            messageViewHolder.toggleButton = (ImageButton) convertView.findViewById(R.id.expandable_toggle_button);
            messageViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
            messageViewHolder.addressView = (TextView) convertView.findViewById(R.id.tv_address);
            messageViewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            messageViewHolder.sourceView = (TextView) convertView.findViewById(R.id.tv_source);
            messageViewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            messageViewHolder.phoneView = (TextView) convertView.findViewById(R.id.tv_phone);
            messageViewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_message);
            messageViewHolder.callButton = (TextView) convertView.findViewById(R.id.btn_phone);
            messageViewHolder.readIcon = (ImageView) convertView.findViewById(R.id.iv_isread);
            convertView.setTag(messageViewHolder);
            // Added only when a view is inflated, so each holder is listed once however often its
            // view is recycled.
            currentViews.add(messageViewHolder);
        } else {
            messageViewHolder = (MessageViewHolder) convertView.getTag();
        }

        if (list != null && list.size() > position && list.get(position) != null) {
            messageViewHolder.addressView.setText(list.get(position).title);
            messageViewHolder.timeView.setText("留言时间：" + list.get(position).createdate);
            messageViewHolder.sourceView.setText(list.get(position).source);
            messageViewHolder.nameView.setText(list.get(position).username);
            // The underline markup wraps the mobile value as it is.
            messageViewHolder.phoneView.setText(Html.fromHtml("<u>" + list.get(position).mobile + "</u>"));
            messageViewHolder.contentView.setText(list.get(position).content);

            // In select mode the toggle button becomes INVISIBLE rather than GONE, so it keeps its
            // space in the row.
            if (isShowCheckbox) {
                messageViewHolder.checkBox.setVisibility(View.VISIBLE);
                messageViewHolder.toggleButton.setVisibility(View.INVISIBLE);
            } else {
                messageViewHolder.checkBox.setVisibility(View.GONE);
                messageViewHolder.toggleButton.setVisibility(View.VISIBLE);
            }

            // A state of "1" hides the unread icon and any other value shows it. state must be
            // non-null here.
            if (list.get(position).state.equals("1")) {
                messageViewHolder.readIcon.setVisibility(View.INVISIBLE);
            } else {
                messageViewHolder.readIcon.setVisibility(View.VISIBLE);
            }
            // The tick is restored from the item only in select mode. Outside it the box is hidden
            // and its state is left unchanged.
            if (messageViewHolder.checkBox.getVisibility() == View.VISIBLE) {
                if (list.get(position).isChecked == true) {
                    messageViewHolder.checkBox.setChecked(true);
                } else {
                    messageViewHolder.checkBox.setChecked(false);
                }
            }

            // Both listeners are set again on each bind, so they use this call's position and
            // holder.
            messageViewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NetworkUtils.dial(context, list.get(position).mobile);
                }
            });

            messageViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the box's state after the click into the item, then passes the full
                    // list rather than this single item.
                    list.get(position).isChecked = messageViewHolder.checkBox.isChecked();
                    if (onMessageListener != null) {
                        onMessageListener.onListChanged(list);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Changes the live checkboxes and the item flags together, so rows bound later read the same
     * state from the data. list must be non-null here.
     */
    public void setAllChecked(boolean isChecked){
        Iterator<MessageViewHolder> iterator = currentViews.iterator();
        while(iterator.hasNext()){
            MessageViewHolder next = iterator.next();
            next.checkBox.setChecked(isChecked);
        }
        Iterator<MessageEntity.ItemMessage> messageiterator = list.iterator();
        while(messageiterator.hasNext()){
            MessageEntity.ItemMessage next = messageiterator.next();
            next.isChecked = isChecked;
        }
    }

    /**
     * Leaving select mode clears every item flag, so entering it again starts with nothing ticked.
     */
    public void setCheckboxShown(boolean isShow){
        this.isShowCheckbox = isShow;
        notifyDataSetChanged();
        if(!isShow){
            clearChecked();
        }
    }

    public void setOnMessageListener(MessageListener onMessageListener) {
        this.onMessageListener = onMessageListener;
    }

    public static class MessageViewHolder {
        private ImageButton toggleButton;
        private CheckBox checkBox;
        private TextView addressView;
        private TextView timeView;
        private TextView sourceView;
        private TextView nameView;
        private TextView phoneView;
        private TextView contentView;
        private TextView callButton;
        private ImageView readIcon;
    }

    /**
     * Called after each checkbox click with the adapter's whole item list.
     */
    public interface MessageListener{
        public void onListChanged(List list);
    }
}
