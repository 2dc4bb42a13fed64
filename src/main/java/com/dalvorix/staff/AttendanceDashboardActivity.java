/*
 * Runs the staff attendance screen: it shows the signed-in employee's details, today's punch state
 * and a monthly summary, and records clock-in and clock-out by QR scan plus GPS. Status and
 * history are fetched from the same endpoint on resume and on swipe-to-refresh, each tagged with
 * an "action" value, the session API token and a hardware token. A punch runs in order: the button
 * starts the scanner, onActivityResult takes the scanned text, processQrPunch picks a location,
 * and submitPunchWithLocation posts it. The server's state string, kept in currentState, sets both
 * the layout and whether a punch is sent as clock_in or clock_out.
 */
package com.dalvorix.staff;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

public class AttendanceDashboardActivity extends AppCompatActivity {

    /**
     * Tags the runtime permission request so onRequestPermissionsResult can recognise its own
     * result.
     */
    private static final int PERMISSION_REQ_CODE = 1001;

    private SwipeRefreshLayout swipeRefresh;
    private TextView txtStaffName, txtStaffEmpId, txtStaffDesignation, txtTodayDate;
    private TextView txtAttendanceStateTitle, txtAttendanceStateSubtitle;
    private LinearLayout layoutTimes;
    private TextView txtInTime, txtOutTime;
    private LinearLayout layoutDuration;
    private TextView txtTotalTime, txtOvertimeBadge;
    private Button btnPunchAction;
    private TextView txtMonthDays, txtMonthHours, txtMonthOvertime;

    private SessionManager sessionManager;
    /**
     * Stays "not_clocked_in" until the first status response arrives, so a punch made before then
     * is sent as clock_in.
     */
    private String currentState = "not_clocked_in";
    /**
     * Shared by the passive lookups and the punch flow, which reuses it while it is fresh. It
     * stays null until a non-mocked fix arrives.
     */
    private Location lastKnownLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        sessionManager = new SessionManager(this);

        // Views must be bound before the header and the refresh listener use them.
        initViews();
        bindHeaderData();
        checkAndRequestPermissions();

        // A pull refreshes location, status and history together. Only the status request's
        // callbacks clear the spinner.
        swipeRefresh.setOnRefreshListener(() -> {
            updateGpsLocation();
            fetchServerStatus();
            fetchMonthlyHistory();
        });

        btnPunchAction.setOnClickListener(v -> handlePunchButtonClick());
    }

    @Override
    protected void onResume() {
        // onResume also runs after onCreate, so this is where the screen first loads its data, and
        // it reloads on every return, including after the scanner closes.
        super.onResume();
        updateGpsLocation();
        fetchServerStatus();
        fetchMonthlyHistory();
    }

    private void initViews() {
        swipeRefresh = findViewById(R.id.swipeRefresh);
        txtStaffName = findViewById(R.id.txtStaffName);
        txtStaffEmpId = findViewById(R.id.txtStaffEmpId);
        txtStaffDesignation = findViewById(R.id.txtStaffDesignation);
        txtTodayDate = findViewById(R.id.txtTodayDate);

        txtAttendanceStateTitle = findViewById(R.id.txtAttendanceStateTitle);
        txtAttendanceStateSubtitle = findViewById(R.id.txtAttendanceStateSubtitle);

        layoutTimes = findViewById(R.id.layoutTimes);
        txtInTime = findViewById(R.id.txtInTime);
        txtOutTime = findViewById(R.id.txtOutTime);

        layoutDuration = findViewById(R.id.layoutDuration);
        txtTotalTime = findViewById(R.id.txtTotalTime);
        txtOvertimeBadge = findViewById(R.id.txtOvertimeBadge);

        btnPunchAction = findViewById(R.id.btnPunchAction);

        txtMonthDays = findViewById(R.id.txtMonthDays);
        txtMonthHours = findViewById(R.id.txtMonthHours);
        txtMonthOvertime = findViewById(R.id.txtMonthOvertime);
    }

    private void bindHeaderData() {
        txtStaffName.setText(sessionManager.getDisplayName());
        txtStaffEmpId.setText(sessionManager.getEmployeeId());
        txtStaffDesignation.setText(sessionManager.getDesignation());
    }

    private void checkAndRequestPermissions() {
        boolean fineLoc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLoc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        // && binds tighter than ||, so the prompt appears when both location permissions are
        // missing or when the camera is missing. For example, coarse granted with camera denied
        // gives false || true and asks for all three.
        if (!fineLoc && !coarseLoc || !camera) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA
            }, PERMISSION_REQ_CODE);
        } else {
            // Everything is already granted, so a location lookup can start at once.
            updateGpsLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refreshes whether or not anything was granted, because grantResults is not read.
        if (requestCode == PERMISSION_REQ_CODE) {
            updateGpsLocation();
            fetchServerStatus();
        }
    }

    /**
     * Runs in the background and shows nothing on failure. Its only effect is to refresh the
     * cached fix that processQrPunch may reuse.
     */
    private void updateGpsLocation() {
        LocationHelper.getCurrentLocation(this, new LocationHelper.LocationCallback() {
            @Override
            public void onLocationReceived(Location location, double distanceMeters, boolean isInsideGeofence, boolean isMocked) {
                // A mocked fix is not kept, so a punch looks the location up again.
                if (!isMocked) lastKnownLocation = location;
            }

            @Override
            public void onLocationError(String error) {
                // passive check
            }
        });
    }

    /**
     * The reply drives the whole status card through renderStatus. Certain error codes end the
     * session instead of showing a toast.
     */
    private void fetchServerStatus() {
        String hardwareToken = DeviceIdentifier.getHardwareToken(this);

        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "status");
            payload.put("api_token", sessionManager.getApiToken());
            payload.put("device_token", hardwareToken);

            ApiClient.post("https://api.example/api/mobile_attendance.php", payload, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Both callbacks stop the refresh spinner, so a pull never leaves it spinning
                    // once the request returns.
                    swipeRefresh.setRefreshing(false);
                    renderStatus(response);
                }

                @Override
                public void onError(String error, String errorCode) {
                    swipeRefresh.setRefreshing(false);
                    // These three codes mean the session or device binding is no longer accepted.
                    // The dialog cannot be dismissed, so the only way out is signing in again.
                    if ("BINDING_RESET".equals(errorCode) || "DEVICE_MISMATCH".equals(errorCode) || "INVALID_SESSION".equals(errorCode)) {
                        sessionManager.resetOnAdminOrder();
                        new AlertDialog.Builder(AttendanceDashboardActivity.this)
                                .setTitle("Session Notice")
                                .setMessage("Please sign in again.")
                                .setCancelable(false)
                                .setPositiveButton("Sign In", (d, w) -> {
                                    startActivity(new Intent(AttendanceDashboardActivity.this, LoginActivity.class));
                                    // Finishing removes this screen, so Back from the login screen
                                    // does not return to a dashboard with no valid session.
                                    finish();
                                }).show();
                    } else {
                        Toast.makeText(AttendanceDashboardActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            // Reached only if building or sending the request throws. The spinner is cleared
            // because neither callback will run.
            swipeRefresh.setRefreshing(false);
        }
    }

    private void renderStatus(JSONObject data) {
        // An unknown state string matches no case below and leaves the views as they were. It is
        // still stored, so the next punch would be sent as clock_out.
        currentState = data.optString("state", "not_clocked_in");
        String todayFormatted = data.optString("today_formatted", "Today");
        txtTodayDate.setText(todayFormatted);

        // Each case sets the visibility of every section it touches, so switching from one state
        // to another leaves no leftover views.
        switch (currentState) {
            case "not_clocked_in":
                txtAttendanceStateTitle.setText("Not Clocked In");
                txtAttendanceStateSubtitle.setText("Ready to record Clock IN.");
                layoutTimes.setVisibility(View.GONE);
                layoutDuration.setVisibility(View.GONE);
                btnPunchAction.setVisibility(View.VISIBLE);
                btnPunchAction.setText("📷  Clock IN");
                btnPunchAction.setBackgroundResource(R.drawable.btn_gold_selector);
                break;

            case "clocked_in":
                txtAttendanceStateTitle.setText("Shift In Progress");
                txtAttendanceStateSubtitle.setText("Recorded Clock IN today.");
                layoutTimes.setVisibility(View.VISIBLE);
                txtInTime.setText("Clock IN: " + data.optString("in_time_formatted", "—"));
                txtOutTime.setText("Clock OUT: In Progress");
                layoutDuration.setVisibility(View.GONE);
                btnPunchAction.setVisibility(View.VISIBLE);
                btnPunchAction.setText("📷  Clock OUT");
                btnPunchAction.setBackgroundResource(R.drawable.btn_danger_selector);
                break;

            case "completed":
                txtAttendanceStateTitle.setText("Shift Completed");
                txtAttendanceStateSubtitle.setText("Daily attendance recorded.");
                layoutTimes.setVisibility(View.VISIBLE);
                txtInTime.setText("Clock IN: " + data.optString("in_time_formatted", "—"));
                txtOutTime.setText("Clock OUT: " + data.optString("out_time_formatted", "—"));
                layoutDuration.setVisibility(View.VISIBLE);
                txtTotalTime.setText(data.optString("total_formatted", "0h 0m"));

                // The badge is hidden again when is_overtime is false, because a view reused from
                // an earlier completed render may still show it.
                boolean isOvertime = data.optBoolean("is_overtime", false);
                if (isOvertime) {
                    txtOvertimeBadge.setVisibility(View.VISIBLE);
                    txtOvertimeBadge.setText("★ Overtime: " + data.optString("overtime_formatted", "+0h 0m"));
                } else {
                    txtOvertimeBadge.setVisibility(View.GONE);
                }
                // A completed day offers no further punch, so the button is hidden.
                btnPunchAction.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Fills the three monthly totals. Failures are swallowed, so the old values stay on screen.
     */
    private void fetchMonthlyHistory() {
        String hardwareToken = DeviceIdentifier.getHardwareToken(this);

        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "history");
            payload.put("api_token", sessionManager.getApiToken());
            payload.put("device_token", hardwareToken);

            ApiClient.post("https://api.example/api/mobile_attendance.php", payload, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // If "summary" is missing or not an object, the text views keep whatever they
                    // last showed.
                    JSONObject summary = response.optJSONObject("summary");
                    if (summary != null) {
                        txtMonthDays.setText(summary.optInt("present_days", 0) + " Days");
                        txtMonthHours.setText(summary.optString("total_working_time", "0h 0m"));
                        txtMonthOvertime.setText(summary.optString("total_overtime", "0h 0m"));
                    }
                }

                @Override
                public void onError(String error, String errorCode) {
                    // ignore history silently
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * With no cached fix, a lookup starts alongside the scan, so a location may be ready by the
     * time the scan returns.
     */
    private void handlePunchButtonClick() {
        if (lastKnownLocation == null) {
            updateGpsLocation();
        }

        // The scanner opens in CaptureActivityPortrait with orientation locked, and its result
        // comes back through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setOrientationLocked(true);
        integrator.setPrompt("Align QR code inside frame");
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that are not the scanner's, and those
        // are passed to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Contents are null when the scan ends without a code, such as on cancel, and then
            // nothing is submitted.
            if (result.getContents() != null) {
                String qrPayload = result.getContents();
                processQrPunch(qrPayload);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void processQrPunch(String qrPayload) {
        // A cached location is reused while it is under 5 minutes old, the limit LocationHelper
        // gives the fused last location. A missing or older one triggers a fresh lookup.
        if (lastKnownLocation != null && System.currentTimeMillis() - lastKnownLocation.getTime() < 5 * 60 * 1000L) {
            submitPunchWithLocation(qrPayload, lastKnownLocation);
        } else {
            ProgressDialog locProgress = new ProgressDialog(this);
            locProgress.setMessage("Detecting GPS location... Please wait");
            locProgress.setCancelable(false);
            locProgress.show();

            LocationHelper.getCurrentLocation(this, new LocationHelper.LocationCallback() {
                @Override
                public void onLocationReceived(Location location, double distanceMeters, boolean isInsideGeofence, boolean isMocked) {
                    // Routing through onLocationError dismisses the progress dialog and shows the
                    // message, so a mocked fix is never submitted or cached.
                    if (isMocked) {
                        onLocationError("Mock location detected. Please turn off mock locations and try again.");
                        return;
                    }
                    // The dialog must be dismissed before the submit opens its own progress
                    // dialog.
                    locProgress.dismiss();
                    lastKnownLocation = location;
                    submitPunchWithLocation(qrPayload, location);
                }

                @Override
                public void onLocationError(String error) {
                    locProgress.dismiss();
                    new AlertDialog.Builder(AttendanceDashboardActivity.this)
                            .setTitle("Location Required")
                            .setMessage(error)
                            .setPositiveButton("Settings", (d, w) -> {
                                try {
                                    // Opening the system location settings can fail on some
                                    // devices, so the exception is caught and the dialog simply
                                    // closes.
                                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                } catch (Exception ignored) {}
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                }
            });
        }
    }

    /**
     * Sends the scanned QR text with the coordinates, choosing the action from currentState.
     */
    private void submitPunchWithLocation(String qrPayload, Location location) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Recording attendance...");
        progress.setCancelable(false);
        progress.show();

        // Only "not_clocked_in" gives clock_in. For example, "clocked_in" or an unrecognised state
        // string gives clock_out.
        String punchAction = currentState.equals("not_clocked_in") ? "clock_in" : "clock_out";
        String hardwareToken = DeviceIdentifier.getHardwareToken(this);

        try {
            JSONObject payload = new JSONObject();
            payload.put("action", punchAction);
            payload.put("api_token", sessionManager.getApiToken());
            payload.put("device_token", hardwareToken);
            // The location is never null here, because both callers check for a fix first.
            payload.put("latitude", location.getLatitude());
            payload.put("longitude", location.getLongitude());
            payload.put("qr_payload", qrPayload);

            ApiClient.post("https://api.example/api/mobile_attendance.php", payload, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    progress.dismiss();
                    String msg = response.optString("message", "Attendance recorded successfully.");
                    new AlertDialog.Builder(AttendanceDashboardActivity.this)
                            .setTitle("Recorded")
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton("Done", (d, w) -> {
                                // Reloading only after "Done" keeps the dialog on screen until the
                                // user acknowledges it, then the status card and totals show the
                                // new punch.
                                fetchServerStatus();
                                fetchMonthlyHistory();
                            }).show();
                }

                @Override
                public void onError(String error, String errorCode) {
                    progress.dismiss();
                    new AlertDialog.Builder(AttendanceDashboardActivity.this)
                            .setTitle("Notice")
                            .setMessage(error)
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
        } catch (Exception e) {
            // Reached if building or posting the payload throws. The progress dialog is closed
            // because no callback will close it.
            progress.dismiss();
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
