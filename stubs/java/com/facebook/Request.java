/*
 * stubs/: plain stand-in of the Facebook SDK 3 Request (Graph API call). Only the members the app
 * calls. Nothing is fetched: an executed /me request completes with no user (a failed call).
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final GraphUserCallback callback;
	private Bundle parameters = new Bundle();

	private Request(GraphUserCallback callback) {
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	public Bundle getParameters() {
		return new Bundle(parameters);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = new Bundle(parameters);
	}

	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests) {
			request.callback.onCompleted(null, new Response());
		}
	}
}
