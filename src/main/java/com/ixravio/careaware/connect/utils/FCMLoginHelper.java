package com.ixravio.careaware.connect.utils;

import android.app.Application;

import com.ixravio.ion.log.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.FirebaseApp;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Helper class that creates a {@link ListenableFuture} or {@link SettableFuture} that a consumer
 * can observe for when the value of the token has been set or an error has been reported from a
 * callback.
 */
public final class FCMLoginHelper {
    private static final String TAG = FCMLoginHelper.class.getSimpleName();

    /**
     * Created lazily by getInstance and then shared, so every caller reads and replaces the same
     * tokenFuture field.
     */
    private static FCMLoginHelper instance;

    /** See {@link #getTokenFuture()}. */
    private final transient int fcmTokenTimeoutDurationSec;

    private static final int DEFAULT_FCM_TOKEN_TIMEOUT_SEC = 30;

    /**
     * Holder for the completion future.  Each of the tokenFutures is backed by the tokenFuture so they get
     * the results from it when it resolves or is cancelled.
     */
    private SettableFuture<String> tokenFuture = SettableFuture.create();

    /** Runs the timeouts of every future that {@link #getTokenFuture()} hands out. */
    private final ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();


    /** see {@link #getInstance()}. */
    @SuppressWarnings("WeakerAccess")
    FCMLoginHelper(int fcmTokenTimeoutDurationSec) {
        // Seconds that getTokenFuture gives each returned future. When they elapse, that future
        // fails with a TimeoutException while tokenFuture itself stays pending.
        this.fcmTokenTimeoutDurationSec = fcmTokenTimeoutDurationSec;
    }


    /**
     * Synchronized so that concurrent first calls create only one instance, always with the 30
     * second default.
     */
    public static synchronized FCMLoginHelper getInstance() {
        if (instance == null) {
            instance = new FCMLoginHelper(DEFAULT_FCM_TOKEN_TIMEOUT_SEC);
        }
        return instance;
    }

    /**
     * Resets the token future and initializes Firebase.  On enterprise devices with invalid Play
     * services the token future is completed immediately with a null token.
     * @return false if the token future was completed immediately, true otherwise.
     */
    public boolean initializeFCM(Application application, boolean isEnterpriseDevice) {
        /*
         * Reset the completion future since we potentially could be re-initiated multiple times
         * and the previous value should hold if completed.  Need to reset the future so we get
         * the new value.
         */
        tokenFuture = SettableFuture.create();

        /*
         * It is important to note that FirebaseApp must be initialized before FirebaseInstanceID is
         * accessed. FCM will not be able to send messages if this does not happen.
         */
        FirebaseApp.initializeApp(application);

        //Immediately set the complete future on error to prevent app from hanging.
        if (playServicesAvailability(application) == ConnectionResult.SERVICE_INVALID && isEnterpriseDevice) {
            Logger.d(TAG, "Setting the future with the TOKEN value null in case of enterprise devices.");
            // Play services are not SUCCESS here, so setTokenFuture completes with a null token
            // instead of failing.
            setTokenFuture(application, null);
            return false;
        }
        return true;
    }

    /**
     * Provides a future that completes with the token or fails once the timeout is reached.
     * @return The future for to pass into login handlers.
     */
    public ListenableFuture<String> getTokenFuture() {
        /*
         * Generate a completion future, which is backed by the tokenFuture, that will either
         * complete by the tokenFuture or by a timeout.  This method is safe to call multiple times.  It
         * may provide a different instance of the completionFuture but both would be backed by the
         * same tokenFuture and that's the what is important.
         */
        return Futures.withTimeout(
                Futures.nonCancellationPropagating(tokenFuture),
                fcmTokenTimeoutDurationSec,
                TimeUnit.SECONDS,
                timeoutExecutor
        );
    }

    /**
     * Sets the result of the completionFuture.  If the token is null while Play services are
     * available, the completionFuture fails with an exception.
     * @param application Used to analyze the return cause, if necessary.
     * @param token providing the value to complete the token future.
     */
    public void setTokenFuture(Application application, String token) {
        // Only a null token while Play services report SUCCESS is an error. Any other availability
        // code lets null through as a valid result.
        if (playServicesAvailability(application) == ConnectionResult.SUCCESS && token == null) {
            this.tokenFuture.setException(
                    new RuntimeException("Error while retrieving token preventing login.")
            );
        } else {
            // A SettableFuture completes once, so later calls before the next initializeFCM are
            // ignored. Futures handed out before initializeFCM replaced tokenFuture never see this
            // value.
            this.tokenFuture.set(token);
        }
    }

    public static int playServicesAvailability(Application application) {
       // Returns a ConnectionResult code such as SUCCESS or SERVICE_INVALID. It is queried on each
       // call, so it reflects the state at that moment.
       return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application);
    }
}
