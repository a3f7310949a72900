/*
 * stubs/: plain stand-in of the Facebook SDK 3 Response: the (here always failed) result handed to a
 * Request callback; the app reads nothing from it.
 */
package com.facebook;

public class Response {

	Response() {
	}
}
