/*
 * Holds a single integer status code, where 0 means success.
 */
package com.elretor.bfbzapp.entities;

public class CommonEntity {
	public int code;	// 0，表示成功，其他为失败
}
