/*
 * On tap, passes the string captured at bind time to the adapter's ItemActionHandler through
 * onItemAction.
 */
package com.selmetia.adapter;

import android.view.View;

class PostOwnerClickListener implements View.OnClickListener {

	final PostAdapter adapter;
	private final String userNumber;

	PostOwnerClickListener(final PostAdapter adapter, final String userNumber) {
		this.adapter = adapter;
		this.userNumber = userNumber;
	}

	@Override
	public void onClick(View v) {
		adapter.postActions.onItemAction(userNumber);
	}
}
