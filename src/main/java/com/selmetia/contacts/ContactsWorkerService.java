/*
 * Each intent names an action and a number list in its extras; onHandleIntent, which IntentService
 * runs off the main thread one intent at a time, picks the addfriend or deletefriend API from the
 * action, adds credentials, posts to the sync server and passes the raw reply with the same action
 * to ContactSync.applyContactChanges.
 */
package com.selmetia.contacts;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.selmetia.HowfarApplication;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.network.ApiRequests;
import com.selmetia.network.AppConfig;
import com.selmetia.network.HttpHelper;
import com.selmetia.util.Logger;

/*
 * Adds or deletes the given numbers as friends on the server
 * and applies the response to the local contacts.
 */
public class ContactsWorkerService extends IntentService {

    /**
     * Overwritten by every intent; they only hold the values of the one being handled.
     */
    private String workAction = "";
    private String workNumbers = "";

    public ContactsWorkerService(String name) {
	super(name);
    }

    public ContactsWorkerService() {
	super("ContactsWorkerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	Bundle data = intent.getExtras();
	workAction = data.getString("key-contact-work");
	workNumbers = data.getString("key-contact-numbers");

	Logger.logInfo("ContactsWorkerService got work:" + workAction);

	Bundle params = new Bundle();
	// Only val-contact-update selects addfriend; any other action posts deletefriend.
	if (workAction.equalsIgnoreCase("val-contact-update")) {
	    params.putString("api", "addfriend");

	} else {
	    params.putString("api", "deletefriend");
	}
	params.putString("friendid", workNumbers);
	params = ApiRequests.addCredentials(getApplicationContext(), params);

	String apiResponse = HttpHelper.postRequest(getApplicationContext(), AppConfig.syncServerUrl + "/api/index.php", params, null, null);
	
	// apply the response to the local contacts
	ContactSync.applyContactChanges(workAction, apiResponse);
	
	// In test mode the database is exported after each request.
	if (HowfarApplication.inTestMode) {
	    HowfarDatabaseHelper.getInstance().exportDatabase();
	}
    }
}
