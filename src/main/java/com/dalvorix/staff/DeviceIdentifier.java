/*
 * Derives a per-device token as the lowercase hex SHA-256 of the Android ID joined by pipes with
 * manufacturer, model, board and hardware, and builds two readable strings from Build fields.
 * Nothing is cached: each call recomputes the token, which comes out the same each time on one
 * device.
 */
package com.dalvorix.staff;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * DeviceIdentifier — the token the server binds an account to, and readable device details.
 * The token is computed from the device on every call, so it is stable on one device and differs
 * between devices.
 */
public class DeviceIdentifier {

    public static String getHardwareToken(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD + "|" + Build.HARDWARE;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Each byte is printed as two hex digits, so the 32-byte digest always gives a
            // 64-character token.
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    public static String getFriendlyDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getHardwareDetails() {
        return Build.HARDWARE + " / Android " + Build.VERSION.RELEASE;
    }
}
