/*
 * Stores the signed-in user's session in one private SharedPreferences file. saveSession writes
 * the login flag, tokens, device name and profile fields together after a successful login.
 * isLoggedIn and the getters read them back, and resetOnAdminOrder erases the whole file so the
 * next isLoggedIn check returns false.
 */
package com.dalvorix.staff;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SessionManager — Persists API session data in private SharedPreferences.
 * Stores: api_token, device_token, device_name, user_id, employee_id, display_name,
 *         designation, email, is_logged_in flag.
 */
public class SessionManager {
    private static final String PREF_NAME = "vt_staff_session";

    private static final String KEY_IS_LOGGED_IN  = "is_logged_in";
    private static final String KEY_API_TOKEN     = "api_token";
    private static final String KEY_DEVICE_TOKEN  = "device_token";
    private static final String KEY_DEVICE_NAME   = "device_name";
    private static final String KEY_USER_ID       = "user_id";
    private static final String KEY_EMPLOYEE_ID   = "employee_id";
    private static final String KEY_DISPLAY_NAME  = "display_name";
    private static final String KEY_DESIGNATION   = "designation";
    private static final String KEY_EMAIL         = "email";

    /**
     * Each instance opens the same named file, so separate instances created in different
     * activities read and write the same values.
     */
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveSession(String apiToken, String deviceToken, String deviceName,
                             int userId, String employeeId, String displayName,
                             String designation, String email) {
        // All fields go through one editor and one apply, so they are committed together; apply
        // updates memory at once and writes to disk in the background.
        prefs.edit()
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .putString(KEY_API_TOKEN, apiToken)
            .putString(KEY_DEVICE_TOKEN, deviceToken)
            .putString(KEY_DEVICE_NAME, deviceName)
            .putInt(KEY_USER_ID, userId)
            .putString(KEY_EMPLOYEE_ID, employeeId)
            .putString(KEY_DISPLAY_NAME, displayName)
            .putString(KEY_DESIGNATION, designation)
            .putString(KEY_EMAIL, email)
            .apply();
    }

    public boolean isLoggedIn() {
        // The flag alone is not enough: the stored token must also be non-empty, so a session
        // saved with an empty token reads as logged out.
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
                && getApiToken() != null
                && !getApiToken().isEmpty();
    }

    /**
     * Every getter returns the empty string, not null, when its key was never written or was
     * cleared.
     */
    public String getApiToken()    { return prefs.getString(KEY_API_TOKEN, ""); }
    public String getDeviceToken() { return prefs.getString(KEY_DEVICE_TOKEN, ""); }
    public String getDeviceName()  { return prefs.getString(KEY_DEVICE_NAME, ""); }
    public String getEmployeeId()  { return prefs.getString(KEY_EMPLOYEE_ID, ""); }
    public String getDisplayName() { return prefs.getString(KEY_DISPLAY_NAME, ""); }
    public String getDesignation() { return prefs.getString(KEY_DESIGNATION, ""); }

    /** Wipe all local data — called when the server rejects the session or device binding */
    public void resetOnAdminOrder() {
        // Clearing removes every key, including the login flag and both tokens.
        prefs.edit().clear().apply();
    }
}
