/*
 * Connects and logs into the XMPP server with the stored user name and pin, looping until
 * loginRunning is cleared. Each pass rebuilds and configures the connection, then registers the
 * owner as connection and packet listener and runs its post-login hooks. A failure while
 * unauthenticated backs off and retries a limited number of times, and any other failure stops the
 * loop.
 */
package com.selmetia.xmpp;

import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;

class LoginTask implements Runnable {
	final CacheManager owner;


	LoginTask(CacheManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Logger.logChat("XMPP Start Login");
		owner.loginRunning = true;

		int loginRetry = 10;

		while (owner.loginRunning) {

			owner.createConnection();
			try {
				owner.userName = Prefs.getString("user-name", "");
				String password = Prefs.getString("pin", "");
				owner.configureConnection();
				if (!owner.connection.isConnected()) {
					owner.connection.connect();
				}

				owner.onConnected();
				owner.prepareLogin();

				// With an empty user name or pin, the loop stops after connecting, without logging
				// in.
				if (owner.userName.length() == 0 || password.length() == 0) {
					owner.loginRunning = false;

				} else {
					if (!owner.connection.isAuthenticated()) {
						Logger.logChat("Trying to log in on xmpp with:" + owner.userName);
						// The server login name is the stored user name with a leading "+", resource "hafa".
						owner.connection.login("+" + owner.userName, password, "hafa");
					}

					owner.connection.addConnectionListener(owner);
					owner.connection.addPacketListener(owner, owner);

					owner.onLoggedIn();

					owner.afterLogin();

				}

			} catch (Exception e) {
				e.printStackTrace();
				Logger.logChatError(e.getMessage());
				if (owner.connection != null) {
					if (!owner.connection.isAuthenticated()) {
						// back off before the next attempt, giving up once the wait grows too long
						if (loginRetry < 100) {

							// The wait grows from 10 to 50 to 250 steps of 100 ms. That gives 5 s
							// after the first failure and 25 s after the second, and the third
							// failure stops the loop.
							loginRetry *= 5;
							for (int i = 0; i < loginRetry; i++) {
								try {
									Thread.sleep(100L);
								} catch (Exception e2) {
									e2.printStackTrace();
									break;
								}
							}
						} else {
							owner.loginRunning = false;
						}

					} else {
						owner.loginRunning = false;
					}

				} else {
					owner.loginRunning = false;
				}

			}

		}

	}
}
