/*
 * stubs/: plain stand-in of the GCM client's GCMBaseIntentService: an IntentService that dispatches
 * the intents the push service sends. Action com.google.android.c2dm.intent.RECEIVE goes to
 * onMessage (onDeletedMessages for message_type "deleted_messages", count in "total_deleted");
 * com.google.android.c2dm.intent.REGISTRATION goes to onRegistered (extra "registration_id"),
 * onUnregistered (extra "unregistered") or onError (extra "error").
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(this, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this, intent.getStringExtra("unregistered"));
			} else if (intent.getStringExtra("error") != null) {
				onError(this, intent.getStringExtra("error"));
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(this, Integer.parseInt(intent.getStringExtra("total_deleted")));
			} else {
				onMessage(this, intent);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** For errors a retry may cure; the stand-in has no retry and does not call it. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
