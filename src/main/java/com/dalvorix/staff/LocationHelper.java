/*
 * Resolves one device location and reports how far it lies from a fixed office point, whether that
 * distance is within the geofence radius, and whether the fix came from a mock provider.
 * getCurrentLocation first checks that GPS or network location is enabled, then asks the fused
 * provider for its last fix and, if that is missing or old, for a live fix. On a null result, a
 * failure or an exception it hands off to fallbackToLocationManager, which uses cached
 * LocationManager fixes or listens to the platform providers with an 8-second timeout. Each
 * success path ends in dispatchLocation, which computes the haversine distance and calls the
 * caller's callback.
 */
package com.dalvorix.staff;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * LocationHelper — resolves the device location and checks it against the office geofence.
 *
 *  PRIMARY  : FusedLocationProviderClient.
 *             Uses lastLocation first, then getCurrentLocation() (live fix).
 *
 *  FALLBACK : android.location.LocationManager — called when the fused provider
 *             fails, returns no location, or Google Play Services is unavailable.
 *             Listens on GPS, network and passive providers with an 8s timeout.
 */
public class LocationHelper {

    private static final String TAG = "LocationHelper";

    // Office coordinates
    public static final double OFFICE_LAT = 22.474607;
    /**
     * Together with OFFICE_LAT this is the geofence centre; dispatchLocation always passes the
     * pair as the first coordinates to calculateDistance.
     */
    public static final double OFFICE_LNG = 88.400051;

    // Geofence radius — strict 500 meters
    public static final double MAX_RADIUS_METERS = 500.0;

    /**
     * Each request should end in one of these two calls: a fix with its distance in metres, the
     * inside-radius flag and the mock flag, or a user-facing error message.
     */
    public interface LocationCallback {
        void onLocationReceived(Location location, double distanceMeters, boolean isInside, boolean isMocked);
        void onLocationError(String errorMessage);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ENTRY POINT
    //   Step 1: FusedLocationProviderClient.getLastLocation() → use if fresh
    //   Step 2: If stale/null, request a live fix via getCurrentLocation()
    //   Step 3: On failure or null, fall back to LocationManager
    // ─────────────────────────────────────────────────────────────────────────
    public static void getCurrentLocation(Context context, LocationCallback callback) {
        // Every early exit reports through the callback and returns without starting any location
        // request, so callback itself must be non-null.
        if (context == null) {
            callback.onLocationError("Invalid application context.");
            return;
        }

        // This manager is used for the enabled-provider check and is also passed on to every
        // fallback path, so the fallback needs no second lookup.
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            callback.onLocationError("Location service is unavailable on this device.");
            return;
        }

        // Check location is enabled first
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        // If the provider query throws, the provider counts as disabled rather than failing the
        // whole request.
        try { gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
        try { networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
        // Passive alone is not enough: with both GPS and network off the request stops here,
        // before the fused client is tried.
        if (!gpsEnabled && !networkEnabled) {
            callback.onLocationError("Location is turned off. Please enable GPS / Location in your device settings.");
            return;
        }

        // PRIMARY: Fused Location Provider (Google Play Services)
        try {
            FusedLocationProviderClient fusedClient =
                    LocationServices.getFusedLocationProviderClient(context);

            // Its token is only passed to the live getCurrentLocation request below.
            CancellationTokenSource cts = new CancellationTokenSource();

            // Try last known location first
            fusedClient.getLastLocation().addOnSuccessListener(lastLoc -> {
                if (lastLoc != null) {
                    // Age is wall-clock now minus the fix time, and the limit is 300000 ms; a fix
                    // 200000 ms old is dispatched at once, while one 400000 ms old falls through
                    // to a live request.
                    long ageMs = System.currentTimeMillis() - lastLoc.getTime();
                    // Accept anything up to 5 minutes old
                    if (ageMs < 5 * 60 * 1000L) {
                        Log.d(TAG, "Fused lastLocation is fresh (<5 min), using immediately.");
                        dispatchLocation(lastLoc, callback);
                        return;
                    }
                }
                // Last location is null or too old — get a live fix
                CurrentLocationRequest request = new CurrentLocationRequest.Builder()
                        .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                        .setMaxUpdateAgeMillis(15_000)   // accept a cached fix up to 15 s old
                        .setDurationMillis(7_000)         // wait max 7 s for a live fix
                        .build();

                // The request takes a cached fix up to 15 s old or waits up to 7 s for a new one;
                // a null result means no fix arrived in that window.
                fusedClient.getCurrentLocation(request, cts.getToken())
                    .addOnSuccessListener(loc -> {
                        if (loc != null) {
                            Log.d(TAG, "Fused live location acquired: " +
                                    loc.getLatitude() + ", " + loc.getLongitude());
                            dispatchLocation(loc, callback);
                        } else {
                            Log.w(TAG, "Fused location returned null. Falling back to LocationManager.");
                            // A null live fix is treated like a failure, so the platform providers
                            // still get their own 8-second chance.
                            fallbackToLocationManager(context, locationManager, callback);
                        }
                    })
                    .addOnFailureListener(e -> {
                        Log.w(TAG, "Fused location failed: " + e.getMessage() + ". Falling back to LocationManager.");
                        fallbackToLocationManager(context, locationManager, callback);
                    });
            })
            .addOnFailureListener(e -> {
                Log.w(TAG, "Fused getLastLocation failed: " + e.getMessage() + ". Falling back to LocationManager.");
                // This covers the last-location task failing; it never reaches the live request.
                fallbackToLocationManager(context, locationManager, callback);
            });

        } catch (Exception fusedEx) {
            // Google Play Services not available on this device — use raw LocationManager
            Log.w(TAG, "Google Play Services location unavailable: " + fusedEx.getMessage());
            // This catches only exceptions thrown while creating the client or registering
            // listeners; failures that arrive later come through the failure listeners above.
            fallbackToLocationManager(context, locationManager, callback);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // FALLBACK: Raw LocationManager
    // ─────────────────────────────────────────────────────────────────────────
    private static void fallbackToLocationManager(Context context,
                                                  LocationManager locationManager,
                                                  LocationCallback callback) {
        // Check for a fresh cached fix first
        Location bestLastKnown = null;
        // The newest fix among the enabled providers wins. An older fix replaces it only when both
        // report accuracy, the older one is tighter and it is itself under the 2-minute limit
        // below, so an hours-old fix never displaces a fresh one.
        for (String p : locationManager.getProviders(true)) {
            try {
                // Each provider is read inside its own try, so one provider throwing does not stop
                // the others from being compared.
                Location l = locationManager.getLastKnownLocation(p);
                if (l != null) {
                    if (bestLastKnown == null || l.getTime() > bestLastKnown.getTime()) {
                        bestLastKnown = l;
                    } else if (l.hasAccuracy() && bestLastKnown.hasAccuracy() &&
                            l.getAccuracy() < bestLastKnown.getAccuracy() &&
                            System.currentTimeMillis() - l.getTime() < 2 * 60 * 1000) {
                        bestLastKnown = l;
                    }
                }
            } catch (Exception ignored) {}
        }
        // The limit is 120000 ms; a fix 90 s old is dispatched now, while one 3 min old is kept as
        // finalBestLastKnown and used only if the live search below produces nothing.
        if (bestLastKnown != null && System.currentTimeMillis() - bestLastKnown.getTime() < 2 * 60 * 1000) {
            Log.d(TAG, "LocationManager using fresh lastKnownLocation (<2 min).");
            dispatchLocation(bestLastKnown, callback);
            return;
        }

        final Location finalBestLastKnown = bestLastKnown;
        // A new main-looper handler is made on each call, so removeCallbacksAndMessages(null) in
        // the listener cancels only this call's timeout.
        Handler handler = new Handler(Looper.getMainLooper());
        // Use array so inner/lambda classes can modify
        final boolean[] completed = {false};
        // The same listener is added once per provider it is registered with, so an empty list
        // means no registration succeeded.
        final List<LocationListener> activeListeners = new ArrayList<>();

        LocationListener multiListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                // The flag is set inside the lock by whichever of the listener or the timeout runs
                // first; the other sees it set and returns, so only one result is delivered.
                synchronized (completed) {
                    if (completed[0]) return;
                    completed[0] = true;
                }
                // The winning fix first stops updates on every registered provider and cancels the
                // pending timeout, then dispatches.
                cleanupListeners(locationManager, activeListeners);
                handler.removeCallbacksAndMessages(null);
                Log.d(TAG, "LocationManager acquired live location via: " + loc.getProvider());
                dispatchLocation(loc, callback);
            }
            @Override public void onStatusChanged(String p, int s, Bundle e) {}
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
        };

        // 8-second timeout
        final Runnable timeoutRunnable = () -> {
            synchronized (completed) {
                if (completed[0]) return;
                completed[0] = true;
            }
            cleanupListeners(locationManager, activeListeners);
            Log.w(TAG, "LocationManager live search timed out after 8s.");
            // When the timeout fires, a cached fix of any age is still preferred over reporting an
            // error.
            if (finalBestLastKnown != null) {
                Log.d(TAG, "Using cached lastKnownLocation upon timeout.");
                dispatchLocation(finalBestLastKnown, callback);
            } else {
                callback.onLocationError("Could not detect GPS fix. Please ensure you are not " +
                        "inside a completely shielded area, or open Google Maps once to calibrate location.");
            }
        };
        // The timeout is posted before any provider is registered, so it is already in place when
        // the first fix arrives.
        handler.postDelayed(timeoutRunnable, 8000);

        // GPS first
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Updates are requested at most every 1000 ms with a 0 m minimum distance and
                // delivered on the main looper; only the first one is used.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 1000, 0, multiListener, Looper.getMainLooper());
                activeListeners.add(multiListener);
            }
        } catch (Exception ignored) {}

        // Network also
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 1000, 0, multiListener, Looper.getMainLooper());
                activeListeners.add(multiListener);
            }
        } catch (Exception ignored) {}

        // Passive — catches fixes from other apps using GPS at the same time
        try {
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER, 1000, 0, multiListener, Looper.getMainLooper());
                activeListeners.add(multiListener);
            }
        } catch (Exception ignored) {}

        // With no provider registered, no fix can arrive, so the timeout is cancelled and the
        // cached fix, whatever its age, or an error is reported at once.
        if (activeListeners.isEmpty()) {
            handler.removeCallbacks(timeoutRunnable);
            if (finalBestLastKnown != null) {
                dispatchLocation(finalBestLastKnown, callback);
            } else {
                callback.onLocationError("No location providers are currently active on this device.");
            }
        }
    }

    /**
     * Each entry is removed inside its own try, and the list is cleared afterwards so a later call
     * finds nothing left to remove.
     */
    private static void cleanupListeners(LocationManager manager, List<LocationListener> listeners) {
        for (LocationListener l : listeners) {
            try { manager.removeUpdates(l); } catch (Exception ignored) {}
        }
        listeners.clear();
    }

    private static void dispatchLocation(Location location, LocationCallback callback) {
        // On API level 31 (S) and above isMock is used; older levels use isFromMockProvider. The
        // flag is only reported and never changes the distance or the inside result.
        boolean isMockLoc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? location.isMock()
                : location.isFromMockProvider();

        double distance = calculateDistance(OFFICE_LAT, OFFICE_LNG,
                location.getLatitude(), location.getLongitude());
        // The comparison is inclusive, so a fix exactly 500.0 m away counts as inside.
        boolean inside = distance <= MAX_RADIUS_METERS;

        callback.onLocationReceived(location, distance, inside, isMockLoc);
    }

    // Haversine distance in meters
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        // The mean Earth radius in metres, so the result is in metres.
        final double earthRadius = 6371000.0;
        double latDiff = Math.toRadians(lat2 - lat1);
        double lonDiff = Math.toRadians(lon2 - lon1);
        // a is the squared half-chord between the points; identical points give a = 0, so c = 0
        // and the distance is 0.
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(lonDiff / 2) * Math.sin(lonDiff / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians, and multiplying by
        // the radius turns it into arc length.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }

    public static String formatDistance(double meters) {
        // Under 1000 m one decimal is shown in metres (432.17 gives "432.2 m"); otherwise
        // kilometres with two decimals (1250 gives "1.25 km"). Locale.US keeps the decimal point a
        // dot.
        if (meters < 1000.0) {
            return String.format(Locale.US, "%.1f m", meters);
        } else {
            return String.format(Locale.US, "%.2f km", meters / 1000.0);
        }
    }
}
