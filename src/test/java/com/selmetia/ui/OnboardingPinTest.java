/*
 * Tests the PIN entry screen after sign-up. pinScreen takes a fresh number, asks the server to
 * text it a pin, and opens the screen with that number as an extra. assertVerified is shared by
 * the typed path and the SMS path: it checks the next screen, the stored login state and the
 * started location service. smsPdu builds the raw bytes of a delivered SMS, and receiveSms
 * broadcasts them the way the telephony system does.
 */
package com.selmetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.selmetia.R;
import com.selmetia.location.LocationService;
import com.selmetia.network.HttpHelper;
import com.selmetia.util.Prefs;

import apiserver.ApiServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Verify the pin (verifysms; a wrong pin; the SMS receiver), resend the pin. */
public class OnboardingPinTest extends OnboardingBase {

	/**
	 * Set by pinScreen and read by assertVerified and the tests, so pinScreen must run first in
	 * each test.
	 */
	private String number;

	/** The pin screen as sign-up opens it, after the server sent the pin. */
	private PinCodeScreen pinScreen() throws Exception {
		number = newNumber();
		api("api", "sendsms", "username", "+" + number, "cc", "1");
		Intent intent = new Intent(context, PinCodeScreen.class).putExtra(PinCodeScreen.keyNumber, number);
		return Robolectric.buildActivity(PinCodeScreen.class, intent).setup().get();
	}

	private static void typePin(PinCodeScreen screen, String pin) {
		((EditText) screen.findViewById(R.id.idetPinCode)).setText(pin);
	}

	private void assertVerified(PinCodeScreen screen) throws Exception {
		assertEquals(InitialSetupScreen.class.getName(), screen(next(screen)));
		assertTrue(screen.isFinishing());
		assertTrue(Prefs.getBoolean(context, "user-logged-in", false));
		assertEquals(number, Prefs.getString(context, "user-name", ""));
		assertEquals(server.user(number).pin, Prefs.getString(context, "pin", ""));
		assertEquals(number, server.sessions().get(Prefs.getString(context, "session-id", "")));
		// The first service started after verification must be the location service;
		// getNextStartedService consumes it from the queue.
		Intent service = shadowOf((Application) context).getNextStartedService();
		assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void rightPinRegistersAndOpensInitialSetup() throws Exception {
		PinCodeScreen screen = pinScreen();
		typePin(screen, server.lastPin(number));
		click(screen, "Next");
		assertVerified(screen);
	}

	@Test
	public void shortOrWrongPinIsRefused() throws Exception {
		PinCodeScreen screen = pinScreen();
		// Two digits are too short, so the screen refuses locally with a toast before any request.
		typePin(screen, "12");
		click(screen, "Next");
		assertEquals(context.getString(R.string.toast_pin_is_empty), ShadowToast.getTextOfLatestToast());

		String pin = server.lastPin(number);
		typePin(screen, pin.equals("0000") ? "1111" : "0000");
		click(screen, "Next");
		waitFor(() -> !HttpHelper.busy);
		settle(100);
		assertNull(shadowOf(screen).getNextStartedActivity());
		// No server user for the number shows that a wrong pin does not create the account.
		assertNull(server.user(number));
		assertFalse(Prefs.getBoolean(context, "user-logged-in", false));
	}

	/** An SMS-DELIVER PDU (GSM, UCS-2 text) from an international number. */
	private static byte[] smsPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.substring(1);
		pdu.write(0x00); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		// The address length byte counts digits, not bytes.
		pdu.write(digits.length());
		pdu.write(0x91);
		// Phone digits are packed two per byte with the nibbles swapped, padding an odd count with
		// F; for example, "15550001111" becomes "15550001111F", and the pair "15" is written as
		// 0x51.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2)
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS-2
		pdu.writeBytes(new byte[] { 0x62, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 });
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// The length written is the byte count of the UTF-16BE text, two bytes per character, so a
		// four-digit pin gives 8.
		pdu.write(body.length);
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	private void receiveSms(String from, String text) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsPdu(from, text) }).putExtra("format", "3gpp");
		context.sendBroadcast(sms);
	}

	@Test
	public void smsFromTheServiceFillsThePinAndVerifies() throws Exception {
		PinCodeScreen screen = pinScreen();
		// another sender's message is not taken
		receiveSms("+15550001111", "9999");
		settle(100);
		// The field stays empty, so messages from senders other than the service are ignored.
		assertEquals("", ((EditText) screen.findViewById(R.id.idetPinCode)).getText().toString());

		// assertVerified then expects the next screen, so the receiver both fills in the pin and
		// submits it.
		receiveSms(ApiServer.SMS_SENDER, server.lastPin(number));
		assertVerified(screen);
		assertEquals(server.lastPin(number), ((EditText) screen.findViewById(R.id.idetPinCode)).getText().toString());
	}

	@Test
	public void resendSendsThePinAgain() throws Exception {
		PinCodeScreen screen = pinScreen();
		click(screen, "Resend PIN");
		waitFor(() -> server.outbox().size() == 2);
		ApiServer.Sms again = server.outbox().get(1);
		assertEquals("+" + number, again.to());
		// The resent text equals the first message, so Resend sends the same pin again rather than
		// a new one.
		assertEquals(server.outbox().get(0).text(), again.text());
		waitFor(() -> !HttpHelper.busy);
		assertEquals(context.getString(R.string.toast_sms_sent_successfully), ShadowToast.getTextOfLatestToast());
	}
}
