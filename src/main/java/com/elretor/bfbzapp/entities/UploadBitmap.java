/*
 * Holds an upload reply's integer code, message and string value.
 */
package com.elretor.bfbzapp.entities;

public class UploadBitmap {
	public int code;
	public String message;
	public String value;
}
