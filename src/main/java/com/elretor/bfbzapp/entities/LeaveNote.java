/*
 * Holds one integer count of leave-note messages, read by AccountFetcher.
 */
package com.elretor.bfbzapp.entities;

public class LeaveNote {
	public int code;// 留言消息数
}
