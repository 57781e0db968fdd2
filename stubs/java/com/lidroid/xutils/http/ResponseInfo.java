// Stand-in for xUtils 2's ResponseInfo: carries the reply body.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	/**
	 * The reply body.
	 */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
