/*
 * Exercises the sign-in screen against the stub server. A good sign-in saves the session and opens
 * the dashboard, and empty fields are rejected on the device. A wrong password shows the server's
 * message, and an account whose device is bound to another account is refused. signIn builds a
 * fresh activity, fills both fields and taps the button. Replies come from another thread, so the
 * tests wait with await or awaitDialog.
 */
package com.dalvorix.staff;

import static com.dalvorix.staff.AttendanceServer.await;
import static com.dalvorix.staff.AttendanceServer.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static LoginActivity signIn(String identifier, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editIdentifier)).setText(identifier);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void goodCredentialsSaveSessionAndOpenDashboard() throws Exception {
        try (AttendanceServer ignored = new AttendanceServer(data -> { })) {
            LoginActivity activity = signIn("EMP001", "asha@123");
            // peek leaves the intent in place for getNextStartedActivity below.
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);

            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(AttendanceDashboardActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("Welcome, Asha Roy!", ShadowToast.getTextOfLatestToast());
            SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
            assertTrue(session.isLoggedIn());
            // These session fields can only have come from the server's reply, since the user
            // typed only the identifier and password.
            assertEquals("EMP001", session.getEmployeeId());
            assertEquals("Accountant", session.getDesignation());
        }
    }

    @Test
    public void emptyFieldShowsErrorAndSendsNothing() {
        // No server is started, so the test depends on the check failing before any request is
        // made.
        LoginActivity activity = signIn("", "asha@123");
        assertNotNull(((EditText) activity.findViewById(R.id.editIdentifier)).getError());

        // A new activity is built for the second case, so the error from the first does not carry
        // over.
        activity = signIn("EMP001", "");
        assertNotNull(((EditText) activity.findViewById(R.id.editPassword)).getError());
        // No dialog at all shows that neither attempt reached the network.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        try (AttendanceServer ignored = new AttendanceServer(data -> { })) {
            // A username is accepted in place of the employee ID; the message comes from the
            // server's reply.
            signIn("asha", "wrong");
            assertEquals("Invalid Employee ID / Username or password.",
                    shadowOf(awaitDialog("Sign In Notice")).getMessage());
        }
    }

    @Test
    public void deviceBoundToAnotherAccountShowsAccessNotice() throws Exception {
        // boundAccount ties this device to the first account, so signing in to a different account
        // from it is refused.
        try (AttendanceServer ignored = new AttendanceServer(AttendanceServer::boundAccount)) {
            LoginActivity activity = signIn("rahul", "rahul@123");
            awaitDialog("Access Notice");
            // The screen stays on sign in and nothing else is opened.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
