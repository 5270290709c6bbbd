/*
 * Lists products by name and category with a picture fetched through ImageLoader. Each bind first
 * shows the launcher icon as a placeholder. If loadBitmap returns a bitmap at once, that bitmap
 * replaces the placeholder; if it returns null, the placeholder stays on the view.
 */
package com.elretor.bfbzapp.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.ImageLoader;
import com.elretor.bfbzapp.entities.SelectProduct;

import java.util.List;

public class SelectProductAdapter extends BaseAdapter{

	private List<SelectProduct.Product> mListData;
	private Context mContext;
	/**
	 * One loader per adapter, built from the context given to the constructor.
	 */
	private ImageLoader imageLoader;
	
	public SelectProductAdapter(Context c, List<SelectProduct.Product> list) {
        this.mContext = c;
        this.mListData = list;
        this.imageLoader = new ImageLoader(c);
    }

	@Override
	public int getCount() {
		// mListData must be non-null here, although getView checks it for null.
		return mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductViewHolder viewHolder = null;
        if (convertView == null) {
        	viewHolder = new ProductViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_select_product_list,null);
            viewHolder.productNameView = (TextView) convertView.findViewById(R.id.product_list_tv);
            viewHolder.categoryView = (TextView) convertView.findViewById(R.id.select_product_list_tv);
            viewHolder.productImageView = (ImageView) convertView.findViewById(R.id.product_list_iv);
            convertView.setTag(viewHolder);
        } else
        	viewHolder = (ProductViewHolder) convertView.getTag();
		
		SelectProduct.Product product = null;
		
		if (mListData != null && mListData.size() > 0) {
			product = mListData.get(position);
			
			if(product != null) {
				String url = product.pic;
				// the tag lets the loader check the view still shows this url
				viewHolder.productImageView.setTag(url);
				// Resetting to the placeholder before loading keeps a recycled view from showing
				// the previous product's picture.
				viewHolder.productImageView.setImageResource(R.mipmap.ic_launcher);
				// A null or empty url skips loading and leaves the placeholder.
				if(!TextUtils.isEmpty(url)){
		            Bitmap bitmap = imageLoader.loadBitmap(viewHolder.productImageView, url);
		            if(bitmap != null){
		                viewHolder.productImageView.setImageBitmap(bitmap);
		            }
		        }
			}
		}
		// With a null product the texts stay as the recycled view had them.
		if(product != null) {
			viewHolder.productNameView.setText(product.productname);
			viewHolder.categoryView.setText(product.categoryname);
		}
        return convertView;
	}
	
	private class ProductViewHolder {
		protected TextView productNameView;
		protected TextView categoryView;
		protected ImageView productImageView;
	}

}
