// A small stand-in for an outside HTTP library that no registry serves,
// written for this app's calls (see api/ApiClient): the callback base.
package net.tsz.afinal.http;

/**
 * Unlike afinal's callback, this has no onStart or onLoading hooks.
 */
public class AjaxCallBack<T> {

	/** Success with the response body (main thread). */
	public void onSuccess(T t) {
	}

	/** Failure: errorNo is the HTTP status, or 0 for an I/O error (main thread). */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
