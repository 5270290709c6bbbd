// A plain local stand-in for the push service, which is not rebuilt:
// no network; state (enabled, aliases, click handler) is kept in memory.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.message.entity.UMessage;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PushAgent {

	private static PushAgent instance;

	private final Set<String> aliases = new LinkedHashSet<String>();
	private volatile boolean debugMode;
	private volatile boolean enabled;
	private volatile UmengNotificationClickHandler clickHandler;

	private PushAgent() {
	}

	/** The one shared instance (the context is not needed locally). */
	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	/** Sets the handler told about notification clicks. */
	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		this.clickHandler = handler;
	}

	public UmengNotificationClickHandler getNotificationClickHandler() {
		return clickHandler;
	}

	/** Called from each activity's start; nothing to report locally. */
	public void onAppStart() {
	}

	/** Turns push on (only a flag here). */
	public void enable() {
		enabled = true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** Binds alias (of the given type) to this device; false if either is empty. */
	public boolean addAlias(String alias, String type) {
		if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(type)) {
			return false;
		}
		synchronized (aliases) {
			// Only emptiness of type is checked; aliases are stored by name alone, so one alias
			// bound under two types is a single entry and removeAlias drops it whatever type is
			// passed, while the real PushAgent binds each alias together with its type on the push
			// server.
			aliases.add(alias);
		}
		return true;
	}

	/** Unbinds alias; false if either is empty. */
	public boolean removeAlias(String alias, String type) {
		if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(type)) {
			return false;
		}
		synchronized (aliases) {
			aliases.remove(alias);
		}
		return true;
	}

	/** A copy of the aliases currently bound. */
	public Set<String> getAliases() {
		synchronized (aliases) {
			return Collections.unmodifiableSet(new LinkedHashSet<String>(aliases));
		}
	}

	/**
	 * A notification click: when msg.activity names an activity, starts it (in a new task) with the
	 * message's extras; otherwise hands it to the handler: dealWithCustomAction when msg.custom is
	 * set, else launchApp.
	 */
	public void handleNotificationClick(Context context, UMessage msg) {
		UmengNotificationClickHandler handler = clickHandler;
		if (msg != null && !TextUtils.isEmpty(msg.activity)) {
			Intent intent = new Intent().setClassName(context, msg.activity)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			for (Map.Entry<String, String> extra : msg.extra.entrySet()) {
				intent.putExtra(extra.getKey(), extra.getValue());
			}
			context.startActivity(intent);
			return;
		}
		if (handler == null || msg == null) {
			return;
		}
		if (!TextUtils.isEmpty(msg.custom)) {
			handler.dealWithCustomAction(context, msg);
		} else {
			handler.launchApp(context, msg);
		}
	}
}
