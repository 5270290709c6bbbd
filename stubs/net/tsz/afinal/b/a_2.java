// A small stand-in for an outside HTTP library that no registry serves,
// written for this app's calls (see api/ApiClient): the callback base.
package net.tsz.afinal.b;

public class a_2<T> {

	/** Upload progress: total bytes and bytes sent so far (main thread). */
	public void a(long count, long current) {
	}

	/** Success with the response body (main thread). */
	public void a(T t) {
	}

	/** Failure: errorNo is the HTTP status, or 0 for an I/O error (main thread). */
	public void a(Throwable t, int errorNo, String strMsg) {
	}
}
