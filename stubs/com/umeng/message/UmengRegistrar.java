// A plain local stand-in for the push service, which is not rebuilt:
// there is no registration server, so the id is derived locally.
package com.umeng.message;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.UUID;

public class UmengRegistrar {

	private UmengRegistrar() {
	}

	/** A stable local id for this device/app, derived from the package name. */
	public static String getRegistrationId(Context context) {
		String pkg = context == null ? null : context.getPackageName();
		if (pkg == null) {
			pkg = "unknown";
		}
		return UUID.nameUUIDFromBytes(("push:" + pkg).getBytes(Charset.forName("UTF-8")))
				.toString().replace("-", "");
	}
}
