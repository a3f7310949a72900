/*
 * Hosts the account authenticator as a bound service and returns its binder to callers.
 */
package com.selmetia.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {

	private AccountAuthenticator authenticator;

	@Override
	public void onCreate() {
		// Built in onCreate, which runs before onBind.
		authenticator = new AccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

}
