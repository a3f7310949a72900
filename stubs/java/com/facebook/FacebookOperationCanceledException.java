/*
 * stubs/: plain stand-in of the Facebook SDK 3 FacebookOperationCanceledException (the user closed
 * the dialog).
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
