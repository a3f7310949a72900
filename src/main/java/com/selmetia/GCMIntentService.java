/*
 * Handles GCM callbacks: registration and unregistration pass the device token to the server
 * through ApiRequests, and onMessage turns a push into a tray notification. onMessage drops the
 * push unless the "user-logged-in" preference is true, logs every extra, then parses the
 * "notification" extra as JSON for sender, text and type. Type 1003 is also stored as a row in
 * tb_notifs. showNotification picks the activity to open, the title and the notification id from
 * the type, and runs only when the text is not empty.
 */
package com.selmetia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.model.ChatThread;
import com.selmetia.network.ApiRequests;
import com.selmetia.ui.ChatScreen;
import com.selmetia.ui.CommentsActivity;
import com.selmetia.util.Logger;
import com.selmetia.util.Prefs;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 
 * this class handles the notifications
 * 
 * 
 */
public class GCMIntentService extends GCMBaseIntentService {

    // this property holds the GCM sender id
    public static String senderId = "YOUR_GCM_SENDER_ID";

    /**
     * constructor
     */
    public GCMIntentService() {
        // The static senderId is read as each instance is built, so it must be set before the
        // service starts.
        super(senderId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Logger.logInfo("Device registered: regId = " + registrationId);

        // send register to server
        Bundle bundle = new Bundle();
        // The server gets the token with the platform name; unregistration sends the same three
        // keys with only the api value changed.
        bundle.putString("api", "registerpush");
        bundle.putString("token", registrationId);
        bundle.putString("ostype", "android");

        ApiRequests.sendRequestWithoutCallback(context, bundle);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Logger.logInfo("Device unregistered");

        // send un-register to server
        Bundle bundle = new Bundle();
        bundle.putString("api", "unregisterpush");
        bundle.putString("token", registrationId);
        bundle.putString("ostype", "android");
        ApiRequests.sendRequestWithoutCallback(context, bundle);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        Logger.logInfo("Received message");

        Context appContext = getApplicationContext();

        // if not logged in. return
        boolean areWeLoggedIn = Prefs.getBoolean(appContext, "user-logged-in", false);
        if (!areWeLoggedIn) {
            Logger.logInfo("App not logged in. Returning");
            return;
        }

        logExtras(intent);

        String notifJson = "";
        Bundle extras = intent.getExtras();

        // if extras exists
        if (extras != null) {
            // If the payload fails to parse, the exception is caught and message stays empty, so
            // no notification is shown.
            notifJson = extras.getString("notification");

            String from = "";
            String message = "";
            int typ = 0;

            try {
                JSONObject obj = new JSONObject(notifJson);

                // optString and optInt give empty text and 0 for absent keys, so from and message
                // never become null here.
                from = obj.optString("from");
                message = obj.optString("message");
                typ = obj.optInt("type");

                // if this is a comment notification
                if (typ == 1003) {
                    // Comment pushes take their sender from "name" and are stored even when the
                    // message text is empty.
                    from = obj.optString("name");
                    saveNotification(from, message);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // if message text has some content
            if (message.length() > 0) {
                showNotification(from, message, typ);
            }
        }
    }

    // update the notification table
    private void saveNotification(String fromNumber, String message) {

        // prepare values
        ContentValues cv = new ContentValues();
        cv.put("notif_id", fromNumber);
        cv.put("notif_text", message);
        // Type 1 is the value NotificationAdapter shows as a new comment; notif_id holds the
        // payload's name value.
        cv.put("notif_typ", 1);

        // update the table
        HowfarDatabaseHelper.getInstance().insertRow("tb_notifs", cv);
    }

    // this function logs all the data of the notification
    private void logExtras(Intent intent) {

        Bundle extras = intent.getExtras();

        Iterator<String> it = extras.keySet().iterator();

        Logger.logInfo("c2dm msg");
        String key;
        String value;
        while (it.hasNext()) {
            key = it.next();
            // Bundle.getString gives null for values not stored as strings, so those keys log as
            // key=null.
            value = extras.getString(key);
            Logger.logInfo(key + "=" + value);
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {

        Logger.logInfo("Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Logger.logInfo("Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Logger.logInfo("Received recoverable error: " + errorId);
        // Whether to retry is left to the base class.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * sends a notification to the tray.
     * 
     * 
     * @param from the sender
     * 
     * @param chatTxt the message content
     */
    private void showNotification(String from, String chatTxt, int typ) {

        // Defaults kept when a branch does not replace them: the fixed title, and id 1, which is
        // also the floor for parsed ids.
        String appName = "Howfar";
        int notifId = 1;
        Intent resultIntent = null;

        // For commenting to the post
        if (typ == 1003) {
            resultIntent = new Intent(getApplicationContext(), CommentsActivity.class);
            Bundle bundle = new Bundle();
            // from is passed as the post id here and also becomes the notification id.
            bundle.putString("key-post-id", from);
            bundle.putBoolean("key-open-profile", true);
            resultIntent.putExtras(bundle);

            try {
                // A numeric string sets the id, e.g. "42" gives 42; "0" or "-5" is clamped to 1,
                // and non-numeric text keeps 1.
                notifId = Integer.parseInt(from);
                if (notifId < 1) {
                    notifId = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (typ == 1002) {
            resultIntent = new Intent();
        } else {

            HowfarDatabaseHelper database = HowfarDatabaseHelper.getInstance(getApplicationContext());
            // Any type other than 1003 and 1002 is treated as a chat message: the sender's thread
            // is looked up and handed to ChatScreen as a serializable extra.
            ChatThread chThread = database.getChatThread(from);

            Bundle chatScreenBundle = new Bundle();
            chatScreenBundle.putSerializable(ChatScreen.extraThreadKey, chThread);

            resultIntent = new Intent(getApplicationContext(), ChatScreen.class);
            resultIntent.putExtras(chatScreenBundle);

            // The title is the contact's name when the thread's user number matches the sender
            // ignoring case, else the raw sender.
            if (chThread.userNumber.equalsIgnoreCase(from)) {
                appName = database.getContact(from, false).name;

            } else {
                appName = from;
            }

            try {
                // The thread id gives the notification id, with the same clamp to at least 1.
                notifId = Integer.parseInt(chThread.threadId);
                if (notifId < 1) {
                    notifId = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Auto-cancel clears the entry once tapped; DEFAULT_ALL turns on the default sound,
        // vibration and lights.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.appicon).setContentTitle(appName).setContentText(chatTxt)
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        // Creates the pending intent opened from the notification
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), notifId,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The request code is the notification's id, so each tray entry keeps its own extras; a
        // new message of the same thread or post updates the extras of that entry only.
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // notifId allows updating the notification later on.
        mNotificationManager.notify(notifId, mBuilder.build());
    }
}
