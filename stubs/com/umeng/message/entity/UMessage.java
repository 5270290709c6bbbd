// A plain local stand-in for the push service, which is not rebuilt:
// the pushed message handed to a notification click handler.
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Map;

public class UMessage {

	/** Extra key/value pairs sent with the message. */
	public Map<String, String> extra = new HashMap<String, String>();

	/** Custom action content; when set, a click goes to dealWithCustomAction. */
	public String custom;

	/** Class name of an activity of the app to open on a click, with the extras; null for none. */
	public String activity;

	public UMessage() {
	}
}
