/*
 * Checks two rules other code relies on. PhoneEncoder.toE164 must give a +-prefixed number built
 * from the country code stored in Prefs, and HttpHelper.postRequest must return the server's JSON
 * reply even when every parameter argument is null.
 */
package com.selmetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmetia.network.AppConfig;
import com.selmetia.network.HttpHelper;
import com.selmetia.util.PhoneEncoder;
import com.selmetia.util.Prefs;

import org.junit.Test;

/** The number rule the contact jobs rest on; the transport every request goes through. */
public class CoreRulesTest extends AppTest {

	@Test
	public void numbersBecomeE164WithTheStoredCountryCode() {
		// The stored code has to be set first, because local forms are completed with it. For
		// example, "0803 123 4567" drops its spaces and leading zero and comes out as +234 then
		// 8031234567.
		Prefs.putString("country-code", "234");
		assertEquals("+2348031234567", PhoneEncoder.toE164("0803 123 4567"));
		assertEquals("+2348031234567", PhoneEncoder.toE164("8031234567"));
		assertEquals("+2348031234567", PhoneEncoder.toE164("2348031234567"));
		assertEquals("+2348031234567", PhoneEncoder.toE164("002348031234567"));
		// A number that already starts with + keeps its own country code and only loses its
		// separators.
		assertEquals("+447911123456", PhoneEncoder.toE164("+44 7911-123456"));
	}

	@Test
	public void aRequestWithoutParametersStillReturnsTheReply() {
		String reply = HttpHelper.postRequest(context, AppConfig.serverUrl + "/api/index.php", null, null, null);
		assertTrue(reply, reply.startsWith("{"));
	}
}
