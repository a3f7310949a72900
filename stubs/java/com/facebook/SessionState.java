/*
 * stubs/: plain stand-in of the Facebook SDK 3 SessionState: the states the app and the Session
 * stand-in use.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED_LOGIN_FAILED
}
