/*
 * Drives the attendance dashboard under Robolectric against a local stub server started for each
 * test. The tests cover permission requests, status loading, QR punches, location checks,
 * overtime, monthly totals, session rejection and an unreachable server. Each test shapes the
 * server data with an Edit, seeds the device's last known GPS fix when a punch needs one, and
 * opens the dashboard with a stored session. API replies arrive on other threads and only reach
 * the views once the main looper is idled, so the tests wait with await or awaitDialog. The status
 * title is the usual sign that a round-trip finished.
 */
package com.dalvorix.staff;

import static com.dalvorix.staff.AttendanceServer.OFFICE_QR;
import static com.dalvorix.staff.AttendanceServer.await;
import static com.dalvorix.staff.AttendanceServer.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AttendanceDashboardActivityTest {

    /**
     * Comes from the application context, so fixes set on its shadow are the ones the dashboard
     * reads.
     */
    private final LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

    /** Opens the dashboard of a signed-in user who has granted location and camera. */
    private static AttendanceDashboardActivity openDashboard() {
        // Permissions are granted before the activity starts so it does not stop to ask for them;
        // the first test leaves them out on purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // The session must be stored before setup, because setup runs the full lifecycle and the
        // dashboard reads the session while it starts.
        AttendanceServer.storeSession();
        return Robolectric.buildActivity(AttendanceDashboardActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The device's GPS holds a fresh fix this far north of the office. */
    private Location gpsFix(double metersNorth) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 111195 turns meters into degrees of latitude, so gpsFix(50) puts the fix
        // about 50 m due north of the office.
        fix.setLatitude(LocationHelper.OFFICE_LAT + metersNorth / 111195.0);
        fix.setLongitude(LocationHelper.OFFICE_LNG);
        // Timestamped now so the fix counts as fresh.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return fix;
    }

    /** Taps the punch button and answers the scanner with this QR text. */
    private static Intent scan(AttendanceDashboardActivity activity, String qr) {
        activity.findViewById(R.id.btnPunchAction).performClick();
        // The click must start the scanner; its intent is then answered through receiveResult as
        // if the scanner returned this text under SCAN_RESULT.
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        return scanner;
    }

    /**
     * Binds the account and replaces all records with one record for today with these clock-in and
     * clock-out times.
     */
    private static void recordToday(JSONObject data, String in, String out) throws Exception {
        AttendanceServer.boundAccount(data);
        data.put("records", new JSONArray().put(new JSONObject().put("user_id", 1)
                .put("date", LocalDate.now().toString()).put("in", in).put("out", out)));
    }

    @Test
    public void asksForLocationAndCameraWhenMissingAndTheAnswerRefreshesStatus() throws Exception {
        try (AttendanceServer ignored = new AttendanceServer(AttendanceServer::boundAccount)) {
            AttendanceServer.storeSession();
            AttendanceDashboardActivity activity = Robolectric.buildActivity(AttendanceDashboardActivity.class).setup().get();

            // With nothing granted, all three permissions are requested together under request
            // code 1001.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1001, request.requestCode);
            assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)));

            await(() -> text(activity, R.id.txtAttendanceStateTitle).equals("Not Clocked In"));
            ((TextView) activity.findViewById(R.id.txtAttendanceStateTitle)).setText("");
            // -1 is PackageManager.PERMISSION_DENIED for each permission; the status is still
            // expected to refresh when all are denied.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1});
            await(() -> text(activity, R.id.txtAttendanceStateTitle).equals("Not Clocked In"));
        }
    }

    @Test
    public void scannedQrAtOfficeRecordsClockInThenClockOutAndDoneRefreshesStatus() throws Exception {
        try (AttendanceServer ignored = new AttendanceServer(AttendanceServer::boundAccount)) {
            // 50 m north stays within the 500 m range that the away-from-office test reports.
            gpsFix(50);
            AttendanceDashboardActivity activity = openDashboard();
            assertEquals("Asha Roy", text(activity, R.id.txtStaffName));
            await(() -> text(activity, R.id.txtAttendanceStateTitle).equals("Not Clocked In"));

            Intent scanner = scan(activity, OFFICE_QR);
            // The punch must open the portrait capture activity, not a default scanner.
            assertEquals(CaptureActivityPortrait.class.getName(), scanner.getComponent().getClassName());
            AlertDialog recorded = awaitDialog("Recorded");
            assertTrue(shadowOf(recorded).getMessage().toString().startsWith("Clock IN recorded at"));

            // The status refresh awaited next follows from dismissing this dialog, not from the
            // punch reply itself.
            recorded.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> text(activity, R.id.txtAttendanceStateTitle).equals("Shift In Progress"));
            assertEquals("📷  Clock OUT", text(activity, R.id.btnPunchAction));

            scan(activity, OFFICE_QR);
            // awaitDialog("Recorded") alone would return at once, because the clock-in dialog with
            // the same title is still the latest. Waiting on the message makes sure the clock-out
            // reply has arrived.
            await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Clock OUT recorded at"));
            awaitDialog("Recorded").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> text(activity, R.id.txtAttendanceStateTitle).equals("Shift Completed"));
        }
    }

    @Test
    public void punchAwayFromOfficeShowsServerNotice() throws Exception {
        try (AttendanceServer ignored = new AttendanceServer(AttendanceServer::boundAccount)) {
            gpsFix(2000);
            AttendanceDashboardActivity activity = openDashboard();
            await(() -> text(activity, R.id.txtAttendanceStateTitle).equals("Not Clocked In"));

            scan(activity, OFFICE_QR);
            // 2000 m away gives the server's exact refusal text, shown in a Notice dialog.
            assertEquals("You are 2000 m from the office; attendance can be recorded within 500 m.",
                    shadowOf(awaitDialog("Notice")).getMessage().toString());
        }
    }

    @Test
    public void mockedFixIsNotSentWithThePunch() throws Exception {
        try (AttendanceServer ignored = new AttendanceServer(AttendanceServer::boundAccount)) {
            Location fix = gpsFix(50);
            // The fix is stored again after setMock so the last known location surely carries the
            // flag.
            fix.setMock(true);
            shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
            AttendanceDashboardActivity activity = openDashboard();
            await(() -> text(activity, R.id.txtAttendanceStateTitle).equals("Not Clocked In"));

            scan(activity, OFFICE_QR);
            // The punch stops on the device with a Location Required dialog, so the flagged fix
            // never goes out with the punch.
            assertTrue(shadowOf(awaitDialog("Location Required")).getMessage().toString().startsWith("Mock location detected."));
        }
    }

    @Test
    public void punchWithLocationOffShowsLocationRequired() throws Exception {
        try (AttendanceServer ignored = new AttendanceServer(AttendanceServer::boundAccount)) {
            // With location off no fix is seeded; the check has to fail before any fix is read.
            shadowOf(locationManager).setLocationEnabled(false);
            AttendanceDashboardActivity activity = openDashboard();

            scan(activity, OFFICE_QR);
            assertTrue(shadowOf(awaitDialog("Location Required")).getMessage().toString().startsWith("Location is turned off."));
        }
    }

    @Test
    public void punchButtonOpensPortraitScanner() throws Exception {
        try (AttendanceServer ignored = new AttendanceServer(AttendanceServer::boundAccount)) {
            AttendanceDashboardActivity activity = openDashboard();
            activity.findViewById(R.id.btnPunchAction).performClick();

            // The scanner is built from the intent the dashboard started, so it gets the same
            // extras the real launch would.
            CaptureActivityPortrait scanner = Robolectric.buildActivity(CaptureActivityPortrait.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            assertNotNull(scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scanner.getRequestedOrientation());
        }
    }

    @Test
    public void completedDayWithOvertimeShowsBadge() throws Exception {
        // 09:00 to 18:30 is 9h 30m and the badge shows +1h 30m, so the expected figures fit
        // overtime counted beyond 8 hours.
        try (AttendanceServer ignored = new AttendanceServer(data -> recordToday(data, "09:00:00", "18:30:00"))) {
            AttendanceDashboardActivity activity = openDashboard();
            await(() -> text(activity, R.id.txtAttendanceStateTitle).equals("Shift Completed"));

            assertEquals("9h 30m", text(activity, R.id.txtTotalTime));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.txtOvertimeBadge).getVisibility());
            assertEquals("★ Overtime: +1h 30m", text(activity, R.id.txtOvertimeBadge));
            // Once the day has both punches the punch button is hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.btnPunchAction).getVisibility());
        }
    }

    @Test
    public void rejectedSessionShowsSessionNoticeAndReturnsToSignIn() throws Exception {
        // Without boundAccount no account holds the stored token and this device, and the
        // dashboard is expected to answer with a Session Notice.
        try (AttendanceServer ignored = new AttendanceServer(data -> { })) {
            AttendanceDashboardActivity activity = openDashboard();
            AlertDialog notice = awaitDialog("Session Notice");
            assertFalse(shadowOf(notice).isCancelable());
            // The session is already cleared while the notice is showing, before the user taps
            // anything.
            assertFalse(new SessionManager(activity).isLoggedIn());

            notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling runs the navigation posted by the click before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void unreachableServerShowsToast() throws Exception {
        // Loopback port 1 is expected to refuse the connection, so ApiClient's onError reaches the
        // dashboard, which shows it as a toast; no stub server is started.
        System.setProperty(ApiClient.ORIGIN_PROPERTY, "http://127.0.0.1:1");
        try {
            openDashboard();
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to reach the attendance server"));
        } finally {
            // Cleared in finally so a failed await does not leave later tests pointed at the dead
            // port.
            System.clearProperty(ApiClient.ORIGIN_PROPERTY);
        }
    }

    @Test
    public void totalsShowTheMonthSummary() throws Exception {
        YearMonth month = YearMonth.now();
        try (AttendanceServer ignored = new AttendanceServer(data -> {
            AttendanceServer.boundAccount(data);
            // Days 1 (8h 30m) and 2 (9h 15m) of this month count and last month's record does not:
            // 2 days, 17h 45m in all, and 30m plus 1h 15m gives 1h 45m of overtime.
            data.put("records", new JSONArray()
                    .put(new JSONObject().put("user_id", 1).put("date", month.atDay(1).toString()).put("in", "09:00:00").put("out", "17:30:00"))
                    .put(new JSONObject().put("user_id", 1).put("date", month.atDay(2).toString()).put("in", "09:00:00").put("out", "18:15:00"))
                    .put(new JSONObject().put("user_id", 1).put("date", month.minusMonths(1).atDay(3).toString()).put("in", "09:00:00").put("out", "19:00:00")));
        })) {
            AttendanceDashboardActivity activity = openDashboard();
            await(() -> text(activity, R.id.txtMonthDays).equals("2 Days"));

            assertEquals("17h 45m", text(activity, R.id.txtMonthHours));
            assertEquals("1h 45m", text(activity, R.id.txtMonthOvertime));
        }
    }
}
