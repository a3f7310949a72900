/*
 * Screen that adds one contact: onClickSave validates the typed name and number, writes the
 * contact through ContactSync.createContact, and on success sends a synccontacts request with that
 * number, whose reply comes back to onResponse. The activity stays open after saving; only
 * onClickBack finishes it.
 */
package com.selmetia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selmetia.R;
import com.selmetia.contacts.ContactRecord;
import com.selmetia.contacts.ContactSync;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.network.ApiRequests;
import com.selmetia.util.ToastUtil;

import org.json.JSONObject;

public class AddContact extends Activity implements ApiResponseListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);

	}

	public void onClickSave(View view) {
		EditText name = (EditText) findViewById(R.id.id_et_NewContactName);
		String uname = name.getText().toString().trim();
		if (uname.length() == 0) {
			ToastUtil.showToast(AddContact.this, getString(R.string.toast_name_required));
			return;
		}

		EditText countrycode = (EditText) findViewById(R.id.id_addcontact_et_CountryCode);
		String code = countrycode.getText().toString().trim();
		EditText numb = (EditText) findViewById(R.id.id_addcontact_et_Number);
		String uphone = numb.getText().toString().trim();
		// The country code is optional and joined without a separator, e.g. "12" and "345" give
		// "12345"; only the number part is required.
		String phone = code + uphone;
		if (uphone.length() == 0) {
			ToastUtil.showToast(AddContact.this, getString(R.string.toast_number_required));
			return;
		}

		ContactRecord contact = new ContactRecord();
		contact.name = uname;
		contact.number = phone;
		boolean result = ContactSync.createContact(getApplicationContext(), contact);
		if (result) {
			// The server sync only runs once the contact exists on the device, so a failed write
			// sends nothing.
			syncContacts(phone);
		} else {
			ToastUtil.showToast(AddContact.this, getString(R.string.toast_can_not_add_contact));
		}
	}

	public void onClickBack(View view) {
		finish();
	}

	private void syncContacts(String phone) {
		Bundle params = new Bundle();
		params.putString("api", "synccontacts");
		params.putString("contacts", phone);
		ApiRequests.sendAuthRequestSilent(this, params, this, true);
	}

	@Override
	public void onResponse(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// optInt yields 0 when errorCode is absent, so a reply without it is handled as
			// success.
			int ecode = json.optInt("errorCode");
			if (ecode == 0) {
				ContactSync.handleSyncResponse(result);
			}
		} catch (Exception e) {
			// Malformed JSON is only printed; the user sees no message.
			e.printStackTrace();
		}
	}

	@Override
	public void onComplete() {

	}

}
