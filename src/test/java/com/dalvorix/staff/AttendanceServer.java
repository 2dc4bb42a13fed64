/*
 * Starts a Python stub of the attendance API for one test and points ApiClient at it, with helpers
 * that prepare data and a session and that wait for results. The constructor copies the stub data,
 * lets the test's Edit change the copy, and starts the script on a port the operating system
 * picks. It sets ORIGIN_PROPERTY from the first line the script prints, and close undoes both.
 * boundAccount and storeSession use the same api token and device token, so a session stored by
 * one matches data edited by the other.
 */
package com.dalvorix.staff;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs stubs/attendance_server.py on a free port with a copy of
 * stubs/attendance-data.json that the test edits, and points ApiClient at it.
 */
final class AttendanceServer implements AutoCloseable {

    /**
     * Passed back as the scanner result in the punch tests.
     */
    static final String OFFICE_QR = "DALVORIX-STAFF-OFFICE";

    interface Edit {
        void apply(JSONObject data) throws Exception;
    }

    private final Process process;

    AttendanceServer(Edit edit) throws Exception {
        // The file is read fresh for every server, so edits only reach the temporary copy and
        // never carry over between tests.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/attendance-data.json")), StandardCharsets.UTF_8));
        edit.apply(data);
        Path file = Files.createTempFile("attendance-data", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the operating system pick a free port. stderr is merged into stdout, so the
        // first line read below is the first thing the script prints on either stream.
        process = new ProcessBuilder("python3", "stubs/attendance_server.py", "--port", "0", "--data", file.toString())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        System.setProperty(ApiClient.ORIGIN_PROPERTY, line.substring(line.indexOf("http://")));
    }

    @Override
    public void close() {
        process.destroy();
        // Cleared so a later test without a server does not aim at a stopped one.
        System.clearProperty(ApiClient.ORIGIN_PROPERTY);
    }

    /** Binds the first account to this device with api token "token-1", as an earlier sign in did. */
    static JSONObject boundAccount(JSONObject data) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Returns the account object so callers can chain more fields onto it, as the binding
        // reset test does.
        return data.getJSONArray("accounts").getJSONObject(0)
                .put("api_token", "token-1")
                .put("device_token", DeviceIdentifier.getHardwareToken(context));
    }

    /** Stores the session of the first account, as its sign in did. */
    static void storeSession() {
        Context context = RuntimeEnvironment.getApplication();
        new SessionManager(context).saveSession("token-1", DeviceIdentifier.getHardwareToken(context),
                DeviceIdentifier.getFriendlyDeviceName(), 1, "EMP001", "Asha Roy", "Accountant", "asha@staff.example");
    }

    /** Runs the main looper until the condition holds: the API and Play services answer from other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and idles the main looper each time so callbacks posted from other
        // threads run; gives up after 15 seconds, the same as ApiClient's timeouts.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the condition");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for an alert dialog with this title and returns it. */
    static AlertDialog awaitDialog(String title) throws InterruptedException {
        // Only the latest dialog is checked, so an earlier dialog with the same title still counts
        // at once.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
