/*
 * stubs/: plain stand-in of the Facebook SDK 3 GraphUser: the user fields the app reads.
 */
package com.facebook.model;

public interface GraphUser {

	String getId();

	String getName();
}
