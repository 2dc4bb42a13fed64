/*
 * Checks where the launcher goes after its splash. Without a session it opens sign in, and when
 * the server accepts the stored session it opens the dashboard. When the server reports a binding
 * reset, it clears the session and returns to sign in. launch idles past the splash delay, waits
 * for the next screen because the session check answers on another thread, and confirms the
 * launcher finishes.
 */
package com.dalvorix.staff;

import static com.dalvorix.staff.AttendanceServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the launcher, waits out the splash and returns the screen it opens. */
    private static Intent launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 800 ms of looper time carries the launcher past its splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutSessionOpensSignInAfterSplash() throws Exception {
        // No server and no stored session: the launcher has to decide without any request reaching
        // a server.
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void acceptedSessionOpensDashboard() throws Exception {
        try (AttendanceServer ignored = new AttendanceServer(AttendanceServer::boundAccount)) {
            AttendanceServer.storeSession();
            assertEquals(AttendanceDashboardActivity.class.getName(), launch().getComponent().getClassName());
        }
    }

    @Test
    public void sessionResetByAdministrationIsClearedAndOpensSignIn() throws Exception {
        // binding_reset is set on the account that the stored session matches.
        try (AttendanceServer ignored = new AttendanceServer(data -> AttendanceServer.boundAccount(data).put("binding_reset", true))) {
            AttendanceServer.storeSession();
            assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
            // The stored session is cleared and the server's reason is shown as a toast.
            assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
            assertEquals("Your device binding was reset by the administration.", ShadowToast.getTextOfLatestToast());
        }
    }
}
