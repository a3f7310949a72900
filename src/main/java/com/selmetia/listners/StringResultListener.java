/*
 * Callback reporting either a string result through onResult or a failure through onFailed.
 */
package com.selmetia.listners;

public interface StringResultListener {
	void onResult(String result);
	void onFailed();
}
