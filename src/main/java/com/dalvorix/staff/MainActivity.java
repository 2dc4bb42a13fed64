package com.dalvorix.staff;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * MainActivity — Splash + Session Router.
 * 
 * On launch, checks stored session:
 *  → Not logged in  → LoginActivity
 *  → Logged in      → verifies the session with the server, then routes accordingly
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SessionManager session = new SessionManager(this);

        // Routing waits 800 ms so the splash is shown.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!session.isLoggedIn()) {
                // No stored session → Login
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else {
                // Session exists → Verify with server (check BINDING_RESET)
                verifyActiveSession(session);
            }
        }, 800); // Brief splash delay
    }

    private void verifyActiveSession(SessionManager session) {
        // The device token is computed again from the device instead of being read from the
        // session, so the server compares it with the token bound at login.
        String deviceToken = DeviceIdentifier.getHardwareToken(this);

        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "status");
            payload.put("api_token", session.getApiToken());
            payload.put("device_token", deviceToken);

            ApiClient.post("https://staff-portal.example/api/mobile_attendance.php", payload, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Session is valid → Go to Dashboard
                    startActivity(new Intent(MainActivity.this, AttendanceDashboardActivity.class));
                    finish();
                }

                @Override
                public void onError(String errorMessage, String errorCode) {
                    // Only these three codes clear the session and return to login. Any other
                    // error, such as a network failure, still opens the dashboard with the stored
                    // session.
                    if ("BINDING_RESET".equals(errorCode) || "DEVICE_MISMATCH".equals(errorCode) || "INVALID_SESSION".equals(errorCode)) {
                        // Session rejected → Clear and redirect to Login
                        session.resetOnAdminOrder();
                        Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                    } else {
                        // Any other error → continue to Dashboard
                        startActivity(new Intent(MainActivity.this, AttendanceDashboardActivity.class));
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            // On any exception, continue to Dashboard
            startActivity(new Intent(this, AttendanceDashboardActivity.class));
            finish();
        }
    }
}
