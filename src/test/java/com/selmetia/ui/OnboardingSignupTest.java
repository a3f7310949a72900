/*
 * Tests sign-up on a phone whose network country is the US. signUp checks that the detected dial
 * code fills the code field, types the national number with a leading 0, submits, and checks the
 * toast, the finished screen and the stored country code. The two tests then check where a new
 * number and an already registered number are routed.
 */
package com.selmetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.selmetia.R;
import com.selmetia.util.Prefs;

import apiserver.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Sign up with a number and a country (sendsms), new and already-registered users. */
public class OnboardingSignupTest extends OnboardingBase {

	/** Opens sign-up on a phone in the US network, types the number (national part, leading 0) and taps Next. */
	private Intent signUp(String number) throws Exception {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow telephony state is set before the screen is built, since the code field is
		// checked right after setup.
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(tm).setNetworkCountryIso("us");
		SignupScreen signup = Robolectric.buildActivity(SignupScreen.class).setup().get();
		settle(100);
		// the detected country's dial code fills the code field
		assertEquals("+1", ((EditText) signup.findViewById(R.id.idetCountryCode)).getText().toString());
		((EditText) signup.findViewById(R.id.idetCountryNumber)).setText("0" + number.substring(1));
		click(signup, "Next");
		Intent next = next(signup);
		assertTrue(signup.isFinishing());
		assertEquals(context.getString(R.string.toast_sms_sent_successfully), ShadowToast.getTextOfLatestToast());
		assertEquals("1", Prefs.getString(context, "country-code", ""));
		return next;
	}

	@Test
	public void newNumberGetsAPinBySmsAndOpensPinEntry() throws Exception {
		String number = newNumber();
		Intent next = signUp(number);
		assertEquals(PinCodeScreen.class.getName(), screen(next));
		assertEquals("+" + number, next.getStringExtra(PinCodeScreen.keyNumber));
		ApiServer.Sms sms = server.outbox().get(0);
		assertEquals("+" + number, sms.to());
		assertEquals(server.lastPin(number), sms.text());
	}

	@Test
	public void registeredNumberOpensLoginWithTheNumber() throws Exception {
		String number = newNumber();
		register(number, "Ada");
		Intent next = signUp(number);
		assertEquals(LoginScreen.class.getName(), screen(next));
		// Opening login with the intent sign-up started shows that the number is carried into the
		// username field.
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class, next).setup().get();
		assertEquals("+" + number,
				((EditText) login.findViewById(R.id.id_login_et_username)).getText().toString());
	}
}
