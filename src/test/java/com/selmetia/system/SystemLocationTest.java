/*
 * Tests LocationService and LocationTracker against Robolectric's ShadowLocationManager, which
 * locations() returns so tests can enable providers and set or simulate fixes. fix builds a
 * Location stamped with the current wall-clock time. The first test checks the whole path: a last
 * known fix stored on start, a new fix uploaded to the server, and every listener removed on
 * destroy. The second test checks which provider gets the update request, and with what interval
 * and distance.
 */
package com.selmetia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.selmetia.AppTest;
import com.selmetia.location.LocationService;
import com.selmetia.location.LocationTracker;
import com.selmetia.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/** Location updates reach the server. */
public class SystemLocationTest extends AppTest {

	static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	ShadowLocationManager locations() {
		return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}

	@Test
	public void locationServiceSendsEachNewFix() throws Exception {
		String me = newNumber();
		logIn(me, "Mary");
		locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Only the network provider has a last known fix; Prefs is checked right after
		// startCommand without waiting, so the service must store this fix as it starts.
		locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 6.45, 3.39));
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		// The latitude is stored in Prefs as a string, which is why it is compared with "6.45".
		assertEquals("6.45", Prefs.getString("latitude", ""));

		locations().simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 9.06, 7.49));
		// The upload happens outside the test's own flow, so the test waits until the server has a
		// latitude; the coordinates are then compared with zero tolerance.
		waitFor(() -> server.user(me).latitude != null);
		assertEquals(9.06, server.user(me).latitude, 0);
		assertEquals(7.49, server.user(me).longitude, 0);
		assertEquals("9.06", Prefs.getString("latitude", ""));

		service.destroy();
		// Destroying the service must unregister every location listener it added.
		assertTrue(locations().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void gpsIsUsedOnlyWhenTheNetworkProviderIsOff() {
		locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With network off and GPS on, there must be exactly one GPS request, with a 600000 ms (10
		// minute) interval and a 100 m minimum distance, and no network request.
		LocationTracker.getInstance().startUpdates(3482);
		assertEquals(1, locations().getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
		assertEquals(600000L, locations().getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		assertEquals(100f, locations().getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
		assertTrue(locations().getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}
}
