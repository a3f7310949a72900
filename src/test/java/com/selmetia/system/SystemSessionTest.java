/*
 * Covers the chat connection, session expiry and the crash screen. The first test drives
 * CacheManager's login retries by changing the stored pin and then disconnects through an
 * IMStarter broadcast. Two tests send a push registration through registerPush: an expired session
 * must log the user out and start LoginScreen, found through nextScreen, while another failure
 * must leave the user logged in. The last two build HandleExceptionScreen with a crash log through
 * crash() and press each dialog button.
 */
package com.selmetia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.selmetia.AppTest;
import com.selmetia.GCMIntentService;
import com.selmetia.listners.IMStarter;
import com.selmetia.network.AppConfig;
import com.selmetia.ui.HandleExceptionScreen;
import com.selmetia.ui.LoginScreen;
import com.selmetia.util.Prefs;
import com.selmetia.xmpp.CacheManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** IMStarter, the XMPP login retries, session expiry, the crash screen. */
public class SystemSessionTest extends AppTest {

	@Test
	public void loginRetriesWithThePinStoredMeanwhileAndIMStarterDisconnects() throws Exception {
		String me = newNumber();
		logIn(me, "Mary");
		String pin = Prefs.getString("pin", "");
		// A digit is appended to the stored pin so the login after reset is refused. Restoring the
		// pin later lets the retry succeed, which shows that each retry reads the pin again.
		Prefs.putString("pin", pin + "9");
		CacheManager chat = CacheManager.getInstance(context);
		chat.reset();
		// the first try is refused; the next one, 5 s later, reads the pin again
		settle(2000);
		assertFalse(chat.isConnected());
		Prefs.putString("pin", pin);
		waitFor(chat::isConnected);

		// An explicit broadcast to IMStarter must close the chat connection.
		context.sendBroadcast(new Intent(context, IMStarter.class));
		waitFor(() -> !chat.isConnected());
	}

	Intent nextScreen() {
		return shadowOf((Application) context).getNextStartedActivity();
	}

	void registerPush(String token) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", token);
		// The registration intent goes straight to GCMIntentService, skipping the broadcast
		// receiver, and startCommand runs it.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void anExpiredSessionSendsTheUserToLogin() throws Exception {
		String me = newNumber();
		logIn(me, "Mary");
		server.expireSession(me);
		// The token is sent while the server holds the session as expired, so registration finds
		// the session gone.
		registerPush("7" + me);
		waitFor(() -> !Prefs.getBoolean("user-logged-in", false));
		Intent login = nextScreen();
		assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());
		// LoginScreen must be started with both NEW_TASK and CLEAR_TASK so the earlier screens are
		// cleared; the stored session-id must also be removed.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertNull(Prefs.getString("session-id", null));
	}

	@Test
	public void anotherFailureKeepsTheSession() throws Exception {
		String me = newNumber();
		logIn(me, "Mary");
		// An empty token makes registration fail without an expired session; after 1.5 s no screen
		// may have started and the user stays logged in.
		registerPush("");
		settle(1500);
		assertNull(nextScreen());
		assertTrue(Prefs.getBoolean("user-logged-in", false));
	}

	HandleExceptionScreen crash() {
		// The crash_log text must come back as the mail body.
		Intent intent = new Intent(context, HandleExceptionScreen.class).putExtra("crash_log", "java.lang.NullPointerException");
		return Robolectric.buildActivity(HandleExceptionScreen.class, intent).setup().get();
	}

	@Test
	public void crashScreenMailsTheLog() {
		HandleExceptionScreen screen = crash();
		// After the positive button is pressed, idling the main looper runs the work the click
		// posted before the started activity is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent email = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(AppConfig.adminEmail, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("java.lang.NullPointerException", email.getStringExtra(Intent.EXTRA_TEXT));
		Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment must be the log file under Howfar/Logs; the path is passed as the failure
		// message.
		assertTrue(log.getPath(), log.getPath().endsWith("/Howfar/Logs/hafa-logs.txt"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void crashScreenCancelOnlyCloses() {
		HandleExceptionScreen screen = crash();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button must only finish the screen, starting no activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(screen.isFinishing());
	}
}
