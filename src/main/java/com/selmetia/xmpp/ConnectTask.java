/*
 * Makes sure the owner's XMPP connection exists and is connected, and pushes the owner's status
 * only when asked to and connected. It calls onConnectFinished whether or not connecting worked.
 */
package com.selmetia.xmpp;

import com.selmetia.util.Logger;

class ConnectTask implements Runnable {
	final CacheManager owner;
	private final boolean forceStatusPush;


	ConnectTask(CacheManager owner, boolean forceStatusPush) {
		this.owner = owner;
		this.forceStatusPush = forceStatusPush;
	}


	@Override
	public void run() {

		if (owner.connection == null) {
			owner.createConnection();
		}

		if (!owner.connection.isConnected()) {
			try {
				Logger.logChat("Trying to connect on xmpp");
				// A failed connect is only logged, and the task still goes on to the completion
				// callback.
				owner.connection.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		if (owner.connection != null && owner.connection.isConnected() && forceStatusPush) {
			owner.pushStatus();
		}

		owner.onConnectFinished();

	}
}
