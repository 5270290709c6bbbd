/*
 * Shows a list of ad records, each with a title, a product name, three text figures and an
 * auto-issue marker, and offers a multi-select mode. The selection is a list of row id strings
 * kept apart from the row views, so each time a recycled view is bound its checkbox is set again
 * from that list. setCheckboxShown switches the mode and empties the selection, setAllChecked
 * fills or empties it, and getSelectedIds joins it into one string for the caller. Both setters
 * call notifyDataSetChanged so the visible rows are rebound against the new state.
 */
package com.elretor.bfbzapp.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elretor.bfbzapp.AppApplication;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.entities.ADInfo;

import java.util.LinkedList;
import java.util.List;

public class AllADAdapter extends BaseAdapter{

    /**
     * Rows to show, kept by reference to the caller's list. A null list gives a count of zero, but
     * setAllChecked and the click listener read it without a null check.
     */
    private List<ADInfo.ADInfoDetails> lists;
    /**
     * Ids of the checked rows in the order they were checked. It is a raw list holding the rows'
     * id strings.
     */
    private List selectedList = new LinkedList();
    /**
     * True while rows show a checkbox in place of the ad image.
     */
    private boolean isShow = false;

    public AllADAdapter(List<ADInfo.ADInfoDetails> lists) {
        this.lists = lists;
    }

    @Override
    public int getCount() {
        return lists!=null ? lists.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Guards both a null list and a position past the end by returning null instead of
        // throwing.
        return lists!=null && lists.size()>position ? lists.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Puts a comma after each id, so the ids "3" and "7" give "3,7,". It returns null rather than
     * an empty string when nothing is selected.
     */
    public String getSelectedIds() {
        if(selectedList.size() >0){
            StringBuilder stringBuilder = new StringBuilder();
            for(int i=0; i<selectedList.size(); i++){
                stringBuilder.append(selectedList.get(i)).append(",");
            }
            return stringBuilder.toString();
        }
        return null;
    }


    /**
     * Binds one row in four steps: it reuses the holder of a recycled view or inflates a new one,
     * sets the checkbox from selectedList, shows the checkbox or the image by mode, and then fills
     * the texts.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AdViewHolder adViewHolder;
        if (convertView == null) {
            adViewHolder = new AdViewHolder();
            // The parent is passed with attachToRoot false, so the row gets the list's layout
            // params without being added to it here.
            convertView = LayoutInflater.from(AppApplication.getAppContext()).inflate(
                    R.layout.item_all_ad, parent, false);
            adViewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_name);
            adViewHolder.autoIssueView = (TextView) convertView.findViewById(R.id.tv_auto);
            adViewHolder.productNameView = (TextView) convertView.findViewById(R.id.tv_name_p);
            adViewHolder.totalUnionsView = (TextView) convertView.findViewById(R.id.tv_1);
            adViewHolder.totalCostView = (TextView) convertView.findViewById(R.id.tv_2);
            adViewHolder.pvView = (TextView) convertView.findViewById(R.id.tv_3);
            adViewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.cb);
            adViewHolder.adImageView = (ImageView) convertView.findViewById(R.id.iv_all_ad_adapter);
            convertView.setTag(adViewHolder);
        }else{
            adViewHolder=(AdViewHolder) convertView.getTag();
        }

        // A recycled view keeps the checked state of the row it showed before, so every branch
        // below sets the checkbox explicitly. An empty selection, or a row without an id, always
        // shows unchecked.
        if(selectedList!=null && selectedList.size() > 0){
            if(lists.size()>position && lists.get(position) !=null && !TextUtils.isEmpty(lists.get(position).id)){
                boolean isSelected = false;
                for(int i=0; i<selectedList.size(); i++){
                    // selectedList is a raw list, so a match depends on equals against the String
                    // id. Only ids added by onClick or setAllChecked will match.
                    if(selectedList.get(i).equals(lists.get(position).id)){
                        isSelected=true;
                        adViewHolder.checkBox.setChecked(isSelected);
                        break;
                    }
                }
                // Reached when no id matched. It clears a check left over from the row this view
                // last showed.
                if(!isSelected){
                    adViewHolder.checkBox.setChecked(isSelected);
                }
            }else{
                adViewHolder.checkBox.setChecked(false);
            }
        }else{
            adViewHolder.checkBox.setChecked(false);
        }

        if(isShow){
            adViewHolder.checkBox.setVisibility(View.VISIBLE);
            // The listener is set again on each bind so that it uses this call's position and
            // holder.
            adViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked here is the state after the click has toggled it. On check, any
                    // earlier copy of the id is removed and the id is then appended at the end, so
                    // selecting id "5" with ["2"] selected gives ["2","5"].
                    if(lists.get(position) !=null && !TextUtils.isEmpty(lists.get(position).id)){
                        if(adViewHolder.checkBox.isChecked()){
                            adViewHolder.checkBox.setChecked(true);
                            for(int i=0; i<selectedList.size(); i++){
                                if(selectedList.get(i).equals(lists.get(position).id)){
                                    selectedList.remove(i);
                                }
                            }
                            selectedList.add(lists.get(position).id);
                        }else if(!adViewHolder.checkBox.isChecked()){
                            if(selectedList.size()>0){
                                adViewHolder.checkBox.setChecked(false);
                                for(int i=0; i<selectedList.size(); i++){
                                    if(selectedList.get(i).equals(lists.get(position).id)){
                                        selectedList.remove(i);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // Exactly one of the image and the checkbox is visible, depending on the mode. The
            // other is set to GONE.
            adViewHolder.adImageView.setVisibility(View.GONE);
        }else{
            adViewHolder.adImageView.setVisibility(View.VISIBLE);
            adViewHolder.checkBox.setVisibility(View.GONE);
        }

        // Texts are set only when the row exists. Otherwise the recycled view keeps the texts it
        // showed before.
        if(lists != null && lists.size() > position && lists.get(position) != null) {
            ADInfo.ADInfoDetails item = lists.get(position);
            adViewHolder.titleView.setText(item.title);
            adViewHolder.productNameView.setText(item.productname);
            adViewHolder.totalUnionsView.setText(item.totalunions);
            adViewHolder.totalCostView.setText(item.totalcost);
            adViewHolder.pvView.setText(item.pv);
            // isautoissue must parse as an int, and only the value 1 shows the auto label.
            // INVISIBLE keeps the label's space, so the row layout does not shift.
            if(Integer.parseInt(item.isautoissue)==1){
                adViewHolder.autoIssueView.setVisibility(View.VISIBLE);
            }else {
                adViewHolder.autoIssueView.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Replaces the whole selection. True adds every row's non-null id, and false leaves
     * it empty. The rebind then updates the visible checkboxes.
     */
    public void setAllChecked(boolean isChecked){
        selectedList.clear();
        if(isChecked && lists.size()>0){
            for(int i=0; i<lists.size(); i++){
                if(lists.get(i).id != null){
                    selectedList.add(lists.get(i).id);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Entering or leaving the mode always starts from an empty selection. The rebind then swaps
     * the checkboxes and the images.
     */
    public void setCheckboxShown(boolean isShow){
        this.isShow = isShow;
        selectedList.clear();
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views, so findViewById runs only when a view is first inflated.
     */
    private class AdViewHolder {
        protected TextView titleView;
        protected TextView  autoIssueView;
        protected TextView  productNameView;
        protected TextView  totalUnionsView;
        protected TextView  totalCostView;
        protected TextView  pvView;
        protected CheckBox checkBox;
        protected ImageView adImageView;
    }

}
