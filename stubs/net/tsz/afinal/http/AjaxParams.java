// A small stand-in for an outside HTTP library that no registry serves,
// written for this app's calls (see api/ApiClient): the request parameters.
package net.tsz.afinal.http;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AjaxParams {

	// text values and streams, kept in insertion order
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public AjaxParams() {
	}

	/** Adds a text parameter (null becomes ""). */
	public void put(String key, String value) {
		if (key != null) {
			params.put(key, value == null ? "" : value);
		}
	}

	/** Adds a binary parameter, sent as a file part of a multipart body. */
	public void put(String key, InputStream stream) {
		if (key != null && stream != null) {
			params.put(key, stream);
		}
	}

	/** The parameters in insertion order (values are String or InputStream). */
	public Map<String, Object> getParams() {
		return Collections.unmodifiableMap(params);
	}

	/** True when any parameter is a stream, so the body must be multipart. */
	public boolean hasStreams() {
		for (Object value : params.values()) {
			if (value instanceof InputStream) {
				return true;
			}
		}
		return false;
	}
}
