// A plain local stand-in for the push service, which is not rebuilt:
// the handler told about notification clicks (override what you need).
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

	/** A click on a message carrying a custom action. */
	public void dealWithCustomAction(Context context, UMessage msg) {
	}

	/** A click on a message that opens the app. */
	public void launchApp(Context context, UMessage msg) {
	}
}
