package com.selmetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.util.PhoneEncoder;
import com.selmetia.util.Prefs;

import org.junit.Test;

/** The app's start, and the number and session rules the jobs rest on. */
public class CoreRulesTest extends AppTest {

    @Test
    public void applicationSetsUpContextImageLoaderAndBitmapCache() {
        assertNotNull(HowfarApplication.appContext);
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(HowfarApplication.bitmapCache.maxSize() > 0);
        assertFalse(HowfarApplication.inTestMode);
    }

    @Test
    public void numbersBecomeE164WithTheStoredCountryCode() {
        Prefs.putString("country-code", "234");
        assertEquals("+2348031234567", PhoneEncoder.toE164("0803 123 4567"));
        assertEquals("+2348031234567", PhoneEncoder.toE164("8031234567"));
        assertEquals("+2348031234567", PhoneEncoder.toE164("2348031234567"));
        assertEquals("+2348031234567", PhoneEncoder.toE164("002348031234567"));
        assertEquals("+447911123456", PhoneEncoder.toE164("+44 7911-123456"));
    }

    @Test
    public void countryCodeIsDetectedFromTheOwnNumber() {
        Prefs.putString("user-name", "447911123456");
        assertEquals("44", PhoneEncoder.detectCountryCode());
        assertEquals("44", Prefs.getString("country-code", ""));
    }

    @Test
    public void clearingTheSessionKeepsTheUserButClearKeepsNothing() {
        Prefs.putString("user-name", "2348031234567");
        Prefs.putString("session-id", "s1");
        Prefs.putBoolean("user-logged-in", true);
        Prefs.setBoolean("contacts-copied", true);
        Prefs.clearSession();
        assertEquals("", Prefs.getString("session-id", ""));
        assertFalse(Prefs.getBoolean("user-logged-in", false));
        assertEquals("2348031234567", Prefs.getString(null, "user-name", ""));
        Prefs.clear();
        assertFalse(Prefs.getBoolean("contacts-copied", false));
    }
}
