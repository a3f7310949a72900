/*
 * Static helpers that post a Bundle of form fields to the API endpoint under AppConfig.serverUrl
 * through a new RequestTask, which reports to an ApiResponseListener. sendRequest,
 * sendPlainRequest and sendGuestRequest send the Bundle as it is. Every other variant first runs
 * addCredentials, which writes the stored user name and session id into the caller's Bundle. The
 * two file variants pass a file path as a second execute argument, which makes HttpHelper send a
 * multipart body. sendInviteRequest also encodes its phone number list and shows its own progress
 * text.
 */
package com.selmetia.network;

import android.content.Context;
import android.os.Bundle;

import com.selmetia.HowfarApplication;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.util.PhoneEncoder;
import com.selmetia.util.Prefs;

public class ApiRequests {
	
	
	
	/**
	 * Send a request without adding credentials
	 */
	public static void sendRequest(Context context ,Bundle params, ApiResponseListener listener,boolean showProgress) {
		
		// A null message makes RequestTask use its default text. The dialog appears only if
		// showProgress is true and context is non-null.
		RequestTask requestTask = new RequestTask(context, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		// With a single execute argument there is no file. The post runs on a background thread,
		// and the listener is called on the main thread.
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
	
	/**
	 * Send a request without adding credentials
	 */
	public static void sendPlainRequest(Context context, Bundle params, ApiResponseListener listener,boolean showProgress) {
		
		RequestTask requestTask = new RequestTask(context, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
		
	public static void sendAuthRequest(Context context, Bundle params, ApiResponseListener listener,boolean showProgress) {
		// addCredentials changes and returns the same Bundle, so the caller's Bundle also gains
		// username and sessionid.
		params = addCredentials(context, params);
		
		RequestTask requestTask = new RequestTask(context, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}

	/**
	 * Builds the request exactly as sendAuthRequest does; whether a dialog is shown depends only
	 * on showProgress.
	 */
	public static void sendAuthRequestSilent(Context context, Bundle params, ApiResponseListener listener,boolean showProgress) {
		params = addCredentials(context, params);
		
		RequestTask requestTask = new RequestTask(context, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
	
	/**
	 * Send an invite request for the phone numbers in the params
	 */
	public static void sendInviteRequest(Context context, Bundle params, ApiResponseListener listener,boolean showProgress) {
		// Credentials go in first, then the phonenumbers value is replaced in place by its encoded
		// form.
		params = addCredentials(context, params);
		String phoneNumbers=params.getString("phonenumbers");
		phoneNumbers=PhoneEncoder.encode(phoneNumbers);
		params.putString("phonenumbers", phoneNumbers);
		
		// This text is shown instead of the default progress message.
		RequestTask requestTask = new RequestTask(context, showProgress, "Sending invites...");
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
	
	public static void sendGuestRequest(Context context, Bundle params, ApiResponseListener listener,boolean showProgress) {
		
		RequestTask requestTask = new RequestTask(context, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
		
	/**
	 * A stored user name is required, because startsWith is called on it directly. A leading plus
	 * is added when it is missing: a stored "441234" is sent as "+441234", while "+441234" is left
	 * unchanged.
	 */
	public static Bundle addCredentials(Context context, Bundle params) {
		String mobileNumber = Prefs.getString(context,"user-name", null);
		if (!mobileNumber.startsWith("+"))
			mobileNumber="+"+mobileNumber;
		params.putString("username",mobileNumber);
		// The session id is copied exactly as stored.
		params.putString("sessionid", Prefs.getString(context,"session-id",null));
		
		return params;
	}
	
	public static void sendSessionRequest(Context context,Bundle params, ApiResponseListener listener,boolean showProgress){
		params = addCredentials(context, params);
		
		RequestTask requestTask = new RequestTask(context, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
	
	public static void sendProfileRequest(Context context,Bundle params, ApiResponseListener listener,boolean showProgress){
		params = addCredentials(context, params);
		
		RequestTask requestTask = new RequestTask(context, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
	
	public static void sendPostRequest(Context context,Bundle params, ApiResponseListener listener,boolean showProgress){
		params = addCredentials(context, params);
		
		RequestTask requestTask = new RequestTask(context, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
	
	public static void sendFeedRequest(Context context, Bundle params, ApiResponseListener listener,boolean showProgress) {
		params = addCredentials(context, params);
		
		RequestTask requestTask = new RequestTask(context, showProgress,null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
	
	public static void sendContactsRequest(Context context, Bundle params, ApiResponseListener listener, boolean showProgress){
		params = addCredentials(context, params);
		
		RequestTask requestTask = new RequestTask(context, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
	
	/**
	 * Uses the application context both for the credentials and for the task, for callers that
	 * have no Activity at hand.
	 */
	public static void sendRequestForCurrentUser(Bundle params,ApiResponseListener listener,boolean showProgress){
		params = addCredentials(HowfarApplication.appContext, params);
		
		RequestTask requestTask = new RequestTask(HowfarApplication.appContext, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
	
	public static void sendNotificationRequest(Context context, Bundle params, ApiResponseListener listener, boolean showProgress) {
		params = addCredentials(context, params);
		
		RequestTask requestTask = new RequestTask(context, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
	
	public static void sendFileRequest(Context context,Bundle params,ApiResponseListener listener,String filepath,boolean showProgress){
		params=addCredentials(context, params);
		
		RequestTask requestTask = new RequestTask(context, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);
		
		// The second execute argument becomes filePath in RequestTask.doRequest. With no third
		// argument, fileType is null.
		requestTask.execute(AppConfig.serverUrl + "/api/index.php", filepath);
	}
	
	/**
	 * Send a request with credentials and an attached file
	 */
	public static void sendAttachedRequest(Context context, Bundle params,
			ApiResponseListener listener, String filePath, boolean showProgress) {
		params = addCredentials(context, params);

		RequestTask requestTask = new RequestTask(context, showProgress, null);
		requestTask.setParams(params);
		requestTask.setListener(listener);

		// Builds the same request as sendFileRequest.
		requestTask.execute(AppConfig.serverUrl + "/api/index.php", filePath);
	}
	
	public static void sendRequestWithoutCallback(Context context,
			Bundle params) {
		params = addCredentials(context, params);

		RequestTask requestTask = new RequestTask(context, false, null);
		requestTask.setParams(params);
		// With a null listener, no callback runs, but RequestTask still checks the response for an
		// invalid session.
		requestTask.setListener(null);

		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
	
	
	/**
	 * Unlike the other helpers, this is an instance method. It sends a pushmessage call with no
	 * dialog and no callback. Bundle keys are unordered, so putting keys before or after
	 * addCredentials makes no difference.
	 */
	public void sendPushMessage(Context context, String toUser, String message){
		Bundle params=new Bundle();
		params.putString("api", "pushmessage");
		params=addCredentials(context, params);
		params.putString("usertosend", toUser);
		params.putString("message", message);
		
		RequestTask requestTask = new RequestTask(context, false, null);
		requestTask.setParams(params);
		requestTask.setListener(null);

		requestTask.execute(AppConfig.serverUrl + "/api/index.php");
	}
	
}
