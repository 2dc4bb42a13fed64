/*
 * Checks which fix LocationHelper picks and the distance and geofence results it reports, under
 * Robolectric. There the Play services request fails and the helper falls back to LocationManager.
 * The callback stores every answer in results, so a test can check how many answers came and what
 * they held. Fixes sit on the office longitude at a chosen latitude and age, and setup grants fine
 * location. Tests wait with await while background work runs and move the main looper's clock
 * forward to reach the live search timeout.
 */
package com.dalvorix.staff;

import static com.dalvorix.staff.AttendanceServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = context.getSystemService(LocationManager.class);
    /** Each result: the location, its distance and its inside flag, or the error text alone. */
    private final List<Object[]> results = new ArrayList<>();
    /**
     * isMocked is dropped, so a success entry has three elements and an error entry has one.
     */
    private final LocationHelper.LocationCallback callback = new LocationHelper.LocationCallback() {
        @Override
        public void onLocationReceived(Location location, double distanceMeters, boolean isInside, boolean isMocked) {
            results.add(new Object[]{location, distanceMeters, isInside});
        }

        @Override
        public void onLocationError(String errorMessage) {
            results.add(new Object[]{errorMessage});
        }
    };

    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static Location fix(double latitude, long ageMillis) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(LocationHelper.OFFICE_LNG);
        // The age is taken away from the current time, so 0 means a fix taken now.
        fix.setTime(System.currentTimeMillis() - ageMillis);
        return fix;
    }

    @Test
    public void playServicesFailureFallsBackToLiveFixWithDistanceAndGeofence() throws Exception {
        LocationHelper.getCurrentLocation(context, callback);
        // A registered live listener shows the helper has moved on from Play services to
        // LocationManager.
        await(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // 0.001 degrees north is about 111.2 m, inside the office geofence.
        shadowOf(locationManager).simulateLocation(fix(LocationHelper.OFFICE_LAT + 0.001, 0));
        await(() -> !results.isEmpty());
        assertEquals(1, results.size());
        assertEquals(LocationHelper.OFFICE_LAT + 0.001, ((Location) results.get(0)[0]).getLatitude(), 1e-9);
        assertEquals(111.2, (double) results.get(0)[1], 0.1);
        assertTrue((boolean) results.get(0)[2]);
        // The listener must be removed after the first fix, or later fixes would produce more
        // answers.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void staleCachedFixIsUsedWhenLiveSearchTimesOut() throws Exception {
        // Ten minutes old and 0.01 degrees north: not used at once, but kept as a fallback.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationHelper.OFFICE_LAT + 0.01, 10 * 60 * 1000));
        LocationHelper.getCurrentLocation(context, callback);
        await(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // No answer may come before the live search gives up.
        assertTrue(results.isEmpty());

        // Eight seconds of looper time passes the live search timeout; the cached fix is then
        // reported at about 1111.9 m, outside the geofence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(1, results.size());
        assertEquals(1111.9, (double) results.get(0)[1], 0.1);
        assertFalse((boolean) results.get(0)[2]);
    }

    @Test
    public void freshCachedFixWinsOverOlderMoreAccurateOne() throws Exception {
        Location fresh = fix(LocationHelper.OFFICE_LAT + 0.001, 0);
        fresh.setAccuracy(50);
        Location old = fix(LocationHelper.OFFICE_LAT + 0.01, 3 * 60 * 60 * 1000);
        old.setAccuracy(5);
        // The network provider is enabled so its cached fix is also a candidate.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fresh);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, old);
        LocationHelper.getCurrentLocation(context, callback);
        await(() -> !results.isEmpty());
        // 111.2 m means the fresh fix at 0.001 degrees was chosen over the 3-hour-old one, even
        // though its accuracy is 50 m against 5 m.
        assertEquals(111.2, (double) results.get(0)[1], 0.1);
    }

    @Test
    public void locationTurnedOffReportsError() {
        shadowOf(locationManager).setLocationEnabled(false);
        LocationHelper.getCurrentLocation(context, callback);
        // The error is read with no wait, so it is reported synchronously before any search
        // starts.
        assertEquals("Location is turned off. Please enable GPS / Location in your device settings.", results.get(0)[0]);
    }

    @Test
    public void distanceIsHaversineAndFormatsInMetersBelowOneKilometer() {
        double meters = LocationHelper.calculateDistance(LocationHelper.OFFICE_LAT, LocationHelper.OFFICE_LNG,
                LocationHelper.OFFICE_LAT + 0.001, LocationHelper.OFFICE_LNG);
        assertEquals(111.19, meters, 0.01);
        assertEquals("111.2 m", LocationHelper.formatDistance(meters));
        // 999.96 m still prints as 1000.0 m, so the switch to kilometres is decided on the raw
        // value before rounding; 1500 m prints as 1.50 km with two decimals.
        assertEquals("1000.0 m", LocationHelper.formatDistance(999.96));
        assertEquals("1.50 km", LocationHelper.formatDistance(1500));
    }
}
