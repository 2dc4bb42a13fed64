/*
 * Signs a staff member in with an employee ID or username and a password, and binds the login to
 * this device. The button handler validates the fields, then sends a login payload through
 * ApiClient.post with the entered credentials and the device token, name and hardware details from
 * DeviceIdentifier. On success the returned token and user fields go into SessionManager before
 * the dashboard opens. Device-lock error codes get a fixed notice, and all other failures show the
 * server's message.
 */
package com.dalvorix.staff;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText editIdentifier;
    private EditText editPassword;
    private Button btnLogin;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sessionManager = new SessionManager(this);

        editIdentifier = findViewById(R.id.editIdentifier);
        editPassword = findViewById(R.id.editPassword);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(v -> performLogin());
    }

    private void performLogin() {
        // Only the identifier is trimmed; the password is sent exactly as typed, including any
        // leading or trailing spaces.
        String identifier = editIdentifier.getText().toString().trim();
        String password = editPassword.getText().toString();

        // Each empty field sets an inline error and returns before the dialog opens or any request
        // is made.
        if (TextUtils.isEmpty(identifier)) {
            editIdentifier.setError("Employee ID or Username is required");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            editPassword.setError("Password is required");
            return;
        }

        // Show Loading Progress Dialog
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Signing in...");
        // The dialog cannot be dismissed by the user; it is closed on each exit path, in
        // onSuccess, in onError and in the outer catch.
        progress.setCancelable(false);
        progress.show();

        // Gather the current device's token, name and hardware details
        String deviceToken = DeviceIdentifier.getHardwareToken(this);
        String deviceName = DeviceIdentifier.getFriendlyDeviceName();
        String deviceHardware = DeviceIdentifier.getHardwareDetails();

        // The device token sent here is also passed to saveSession below, so the stored session
        // holds the same token the server saw at login.
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "login");
            payload.put("identifier", identifier);
            payload.put("password", password);
            payload.put("device_token", deviceToken);
            payload.put("device_name", deviceName);
            payload.put("device_hardware", deviceHardware);

            ApiClient.post("https://staff-portal.example/api/mobile_attendance.php", payload, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    progress.dismiss();
                    try {
                        // The api_token, user, id, employee_id and display_name fields are
                        // required and throw if absent, which lands in the catch below before
                        // saveSession runs, so a partial response stores nothing.
                        String apiToken = response.getString("api_token");
                        JSONObject userObj = response.getJSONObject("user");

                        int userId = userObj.getInt("id");
                        String empId = userObj.getString("employee_id");
                        String displayName = userObj.getString("display_name");
                        // Designation and email are optional; missing values become "Staff" and
                        // the empty string.
                        String designation = userObj.optString("designation", "Staff");
                        String email = userObj.optString("email", "");

                        // Save session in local shared preferences
                        sessionManager.saveSession(apiToken, deviceToken, deviceName, userId, empId, displayName, designation, email);

                        Toast.makeText(LoginActivity.this, "Welcome, " + displayName + "!", Toast.LENGTH_SHORT).show();

                        // Transition to Dashboard
                        Intent intent = new Intent(LoginActivity.this, AttendanceDashboardActivity.class);
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, so Back from the
                        // dashboard does not return here.
                        finish();
                    } catch (Exception e) {
                        showErrorDialog("Error parsing response: " + e.getMessage());
                    }
                }

                @Override
                public void onError(String errorMessage, String errorCode) {
                    progress.dismiss();
                    // Either device-binding code shows the same fixed notice and hides the
                    // server's message; any other code shows errorMessage as given.
                    if ("DEVICE_MISMATCH".equals(errorCode) || "DEVICE_ALREADY_BOUND".equals(errorCode)) {
                        // Lock notice — shown instead of the generic error when the device is not permitted
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle("Access Notice")
                                .setMessage("Login is not permitted on this device. Please contact administration.")
                                .setPositiveButton("OK", null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        showErrorDialog(errorMessage);
                    }
                }
            });
        } catch (Exception e) {
            // This catch covers exceptions thrown while building the payload or starting the
            // request, not errors reported later through onError.
            progress.dismiss();
            showErrorDialog("Failed to connect: " + e.getMessage());
        }
    }

    private void showErrorDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Sign In Notice")
                .setMessage(message)
                .setPositiveButton("Dismiss", null)
                .show();
    }
}
