/*
 * Callback pair: onResponse takes a result string, onComplete takes nothing and returns nothing.
 */
package com.selmetia.listners;

public interface ApiResponseListener {
	void onResponse(String result);
	void onComplete();
}
