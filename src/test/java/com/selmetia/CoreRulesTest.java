package com.selmetia;

import static org.junit.Assert.assertEquals;

import com.selmetia.util.PhoneEncoder;
import com.selmetia.util.Prefs;

import org.junit.Test;

/** The number rule the contact jobs rest on. */
public class CoreRulesTest extends AppTest {

	@Test
	public void numbersBecomeE164WithTheStoredCountryCode() {
		Prefs.putString("country-code", "234");
		assertEquals("+2348031234567", PhoneEncoder.toE164("0803 123 4567"));
		assertEquals("+2348031234567", PhoneEncoder.toE164("8031234567"));
		assertEquals("+2348031234567", PhoneEncoder.toE164("2348031234567"));
		assertEquals("+2348031234567", PhoneEncoder.toE164("002348031234567"));
		assertEquals("+447911123456", PhoneEncoder.toE164("+44 7911-123456"));
	}
}
