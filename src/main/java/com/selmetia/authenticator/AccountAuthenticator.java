/*
 * Plugs the app into the Android account framework with a stub authenticator that keeps no
 * credentials or tokens. Adding an account registers one account named after the app's name
 * string, with no password. The credential checks report success, feature queries report none,
 * token requests return null, and property editing is refused.
 */
package com.selmetia.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.selmetia.R;

public class AccountAuthenticator extends AbstractAccountAuthenticator {
	private final Context context;

	public AccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		final Bundle result = new Bundle();
		final AccountManager manager = AccountManager.get(context);

		// The name comes from the app_name resource, so every account this method adds gets the
		// same name.
		final Account account = new Account(context.getString(R.string.app_name), accountType);

		// Password and user data are both null, and the boolean result is not checked, so the
		// bundle below is returned either way.
		manager.addAccountExplicitly(account, null, null);

		result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		final Bundle result = new Bundle();
		// Reports success without inspecting the account or the options.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		return result;
	}

}
