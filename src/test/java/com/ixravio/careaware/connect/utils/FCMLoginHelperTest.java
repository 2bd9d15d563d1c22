/*
 * Checks the token futures FCMLoginHelper hands out. initializeFCM accepts or refuses the device
 * from Play services' state and the enterprise flag. setTokenFuture completes or fails the
 * outstanding futures, and an unanswered future fails after the timeout. playServices sets what
 * the shadow reports, and failure waits up to 10 s and returns the cause. Instances built with an
 * int avoid the shared getInstance state; with 1 the future fails within that wait.
 */
package com.ixravio.careaware.connect.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** The host's part: Robolectric's GoogleApiAvailability shadow reports Play services' state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class FCMLoginHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    void playServices(int availability) {
        // The shadow sits on the GoogleApiAvailability singleton the helper queries.
        ShadowGoogleApiAvailability shadow = Shadow.extract(GoogleApiAvailability.getInstance());
        shadow.setIsGooglePlayServicesAvailable(availability);
    }

    static Throwable failure(ListenableFuture<String> future) {
        // Bounded wait; the ExecutionException is unwrapped so tests check the real cause.
        return assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS)).getCause();
    }

    @Test
    public void handsTheTokenToEveryFutureSinceInitialization() throws Exception {
        playServices(ConnectionResult.SUCCESS);
        FCMLoginHelper helper = FCMLoginHelper.getInstance();
        // Taken before initialization, this future is expected never to receive the later token.
        ListenableFuture<String> before = helper.getTokenFuture();

        assertTrue(helper.initializeFCM(app, false));
        // Sampled after initialization; two more futures must add fewer than two threads.
        int threads = Thread.activeCount();
        ListenableFuture<String> first = helper.getTokenFuture();
        ListenableFuture<String> second = helper.getTokenFuture();
        // The timeouts share one thread, however many futures are handed out.
        assertTrue(Thread.activeCount() < threads + 2);
        assertFalse(first.isDone());
        helper.setTokenFuture(app, "push-token");

        assertEquals("push-token", first.get(1, TimeUnit.SECONDS));
        assertEquals("push-token", second.get(1, TimeUnit.SECONDS));
        assertEquals("push-token", helper.getTokenFuture().get(1, TimeUnit.SECONDS));
        assertFalse(before.isDone());
    }

    @Test
    public void enterpriseDeviceWithInvalidPlayServicesCompletesWithNullAtOnce() throws Exception {
        // Only SERVICE_INVALID on an enterprise device is refused and completes with null at once;
        // non-enterprise, or SERVICE_MISSING, still waits for a token.
        playServices(ConnectionResult.SERVICE_INVALID);
        FCMLoginHelper helper = new FCMLoginHelper(30);
        assertFalse(helper.initializeFCM(app, true));
        ListenableFuture<String> future = helper.getTokenFuture();
        assertTrue(future.isDone());
        assertNull(future.get());

        assertTrue(helper.initializeFCM(app, false));
        assertFalse(helper.getTokenFuture().isDone());
        playServices(ConnectionResult.SERVICE_MISSING);
        assertTrue(helper.initializeFCM(app, true));
        assertFalse(helper.getTokenFuture().isDone());
    }

    @Test
    public void aNullTokenFailsOnlyWhilePlayServicesWork() throws Exception {
        FCMLoginHelper helper = new FCMLoginHelper(30);
        playServices(ConnectionResult.SUCCESS);
        helper.initializeFCM(app, false);
        // A null token fails the future while Play services report SUCCESS, but completes it with
        // null under SERVICE_MISSING.
        helper.setTokenFuture(app, null);
        assertEquals("Error while retrieving token preventing login.", failure(helper.getTokenFuture()).getMessage());

        playServices(ConnectionResult.SERVICE_MISSING);
        helper.initializeFCM(app, false);
        helper.setTokenFuture(app, null);
        assertNull(helper.getTokenFuture().get(1, TimeUnit.SECONDS));
    }

    @Test
    public void noTokenWithinTheTimeoutFailsTheFuture() {
        playServices(ConnectionResult.SUCCESS);
        FCMLoginHelper helper = new FCMLoginHelper(1);
        helper.initializeFCM(app, false);
        ListenableFuture<String> future = helper.getTokenFuture();
        assertTrue(failure(future) instanceof TimeoutException);
        // A token arriving after the timeout leaves the already failed future unchanged.
        helper.setTokenFuture(app, "late");
        assertTrue(failure(future) instanceof TimeoutException);
    }
}
