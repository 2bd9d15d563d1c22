package com.ixravio.android.orion;

import com.ixravio.ion.log.Logger;

import java.util.Map;

/**
 * Reports the app's telemetry events. The telemetry backend is not part of this app, so each event
 * is written to the log with its params.
 */
public class OrionEventReporter {

    private static final String TAG = OrionEventReporter.class.getSimpleName();

    public void reportEvent(String checkpoint, String category, Map<String, Object> params) {
        Logger.i(TAG, "Event " + checkpoint + " [" + category + "] " + params);
    }
}
