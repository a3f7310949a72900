/*
 * Closes the owner's XMPP connection if one exists and is connected, logging and swallowing any
 * failure.
 */
package com.selmetia.xmpp;

class DisconnectTask implements Runnable {
	final CacheManager owner;


	DisconnectTask(CacheManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {

			if (owner.connection != null && owner.connection.isConnected()) {
				owner.connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
