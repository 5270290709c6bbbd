/*
 * Holds an unread-message count in item1 and a list of message items in item2, and can be passed
 * both as a Parcelable and as a Serializable.
 */
package com.elretor.bfbzapp.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class MessageEntity implements Parcelable, Serializable {
	public int item1;  // 未读消息数
	public List<ItemMessage> item2;
	public static class ItemMessage implements Serializable {
		/*    consult: 消息内容; createdate:消息日期; id:消息id; phone:手机号码; extend:品牌; 
	    	   remark:品牌; website:来源网站; state:状态：1已联系 0未联系 2无效数据; mobile isValid(0图标为红色0，1图标为灰色) */
		
		public boolean isChecked;  // 是否选中
		public String content;
		public String createdate;
		public String id;
		public String phone;
		public String title;
		public String mobile;
		public String source;
		public String username;
		public String state;
	}
	/**
	 * The parcel form carries only the count in item1; this constructor leaves item2 unset.
	 */
	protected MessageEntity(Parcel in) {
		item1 = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write side must match the constructor: one int, written and read in the same order.
		dest.writeInt(item1);
	}

	/**
	 * Android's Parcel machinery looks up this static CREATOR field to rebuild instances and
	 * arrays.
	 */
	public static final Creator<MessageEntity> CREATOR = new Creator<MessageEntity>() {
		@Override
		public MessageEntity createFromParcel(Parcel in) {
			return new MessageEntity(in);
		}

		@Override
		public MessageEntity[] newArray(int size) {
			return new MessageEntity[size];
		}
	};
}
