/*
 * An AsyncTask that posts a Bundle on a background thread through HttpHelper.postRequest and
 * delivers the result on the main thread. setParams, and optionally setListener, must be called
 * before execute. The first execute argument is the URL; optional second and third ones are a file
 * path and a file type. Around the request it shows an optional non-cancelable progress dialog and
 * toggles HttpHelper.busy. If the response reports an invalid session, it clears the stored
 * session and opens LoginScreen before the listener sees the response.
 */
package com.selmetia.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.selmetia.listners.ApiResponseListener;
import com.selmetia.ui.LoginScreen;
import com.selmetia.util.Prefs;

import org.json.JSONObject;

public class RequestTask extends AsyncTask<String, Void, String> {

	Context context;
	private ApiResponseListener listener;

	private ProgressDialog progressDialog;
	/**
	 * Must be set before execute, or doRequest throws on the background thread.
	 */
	Bundle params = null;

	@Override
	protected String doInBackground(String... url) {
		return doRequest(url);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResponse(result);
	}

	public RequestTask(Context context, boolean showProgress, String msg) {
		this.context = context;

		if (msg == null)
			msg = "Please wait...";
		// A dialog needs a context, and none is created unless showProgress is true.
		if (context != null && showProgress) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(msg);
		} else
			progressDialog = null;
	}

	public void setListener(ApiResponseListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (progressDialog != null) {
			// Not cancelable, so the user cannot dismiss it while the request is running.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		HttpHelper.busy = true;
	}

	protected String doRequest(String... url) {
		if (params == null)
			throw new NullPointerException("Params should not be null");

		// For execute(url, path), filePath is path and fileType is null.
		String filePath = url.length > 1 ? url[1] : null;
		String fileType = url.length > 2 ? url[2] : null;
		return HttpHelper.postRequest(context, url[0], params, filePath, fileType);
	}

	protected void handleResponse(String result) {
		HttpHelper.busy = false;
		try {
			// Dismissing can throw once the window the dialog was shown in is gone, so the
			// exception is swallowed.
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
		}

		if (result == null) {
			if (listener != null)
				listener.onComplete();
		} else {

			// The session check runs before the listener, so on an invalid session, LoginScreen is
			// already being started when onResponse runs.
			handleSessionError(result);
			if (listener != null)
				listener.onResponse(result);
		}

		super.onPostExecute(result);
	}


	private void handleSessionError(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int errorCode = jsonObject.optInt("errorCode");
			String errorDesc = jsonObject.optString("errorDescription");

			// Both the code and the description, compared case-insensitively, must match; code 1
			// with any other text does nothing. A non-JSON result throws here, and the exception
			// is only printed.
			if (errorCode==1 && errorDesc.equalsIgnoreCase("User Session is not valid")){
				Prefs.clearSession();

				Intent intent = new Intent(context, LoginScreen.class);
				// CLEAR_TASK combined with NEW_TASK empties the back stack. NEW_TASK is also what
				// lets a non-Activity context start this screen.
				context.startActivity(intent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setParams(Bundle params) {
		this.params = params;
	}

}
