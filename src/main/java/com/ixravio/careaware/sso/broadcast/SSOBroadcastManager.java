package com.ixravio.careaware.sso.broadcast;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixravio.careaware.sso.common.SSOAuth;
import com.ixravio.careaware.sso.common.SSOFileUtils;
import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Class which allows CareAware apps to let other CareAware apps they are logged in.
 */
public class SSOBroadcastManager {
    private static final String TAG = SSOBroadcastManager.class.getSimpleName();

    /**
     * SSO Login action to indicate that someone logged in.  This can be received by all applications in the system.
     */
    public static final String SSO_LOGIN_ACTION = "com.ixravio.careaware.sso.SSO_LOGIN_ACTION";

    /**
     * Name of the permission that will be required for anyone who wants to broadcast sending this.
     */
    public static final String SSO_BROADCAST_PERMISSION = "com.ixravio.careaware.sso.SSO_LOGIN_PERMISSION";

    /**
     * Static helper only; it is never instantiated.
     */
    private SSOBroadcastManager() {
    }

    /**
     * Sends a broadcast that the user has logged in and writes out the SSO details to disk for other applications to read if need be.
     * @param ssoAuth authentication information to be sent to other CareAware Applications.
     */
    public static synchronized void logIn(Context context, SSOAuth ssoAuth) {
        // Synchronized with logOut so that, within this process, a write and a delete of the same
        // file never interleave.
        Log.d(TAG, "logIn");

        //Serialize the auth details to JSON.
        Gson gson = new Gson();
        // Every SSOAuth field, including appVersion and millenniumUsername, goes into the JSON
        // that receivers parse back.
        String json = GsonInstrumentation.toJson(gson, ssoAuth);

        File appFile = SSOFileUtils.getLocalAppFile(context);
        BufferedWriter writer = null;
        try {
            Log.d(TAG, "Writing file: " + appFile.getAbsolutePath());
            // FileOutputStream truncates any earlier file, so the new login fully replaces the
            // previous one. The UTF-8 encoding matches the reader in SSOAuthManager.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(appFile.getAbsoluteFile()), "UTF-8"));
            writer.write(json);
        } catch (IOException e) {
            Log.e(TAG, "An error occurred while attempting to write to sso file: " + appFile.getAbsolutePath(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "An error occurred while closing the buffered writer", e);
                }
            }
        }

        // Sent after the writer is closed, so receivers that rescan on this broadcast read the
        // whole file. It is sent even when the write failed, and receivers then read whatever is
        // on disk.
        Log.d(TAG, "Sending SSO login broadcast");
        Intent intent = new Intent();
        intent.setAction(SSO_LOGIN_ACTION);
        // Only receivers holding SSO_BROADCAST_PERMISSION get this intent.
        context.sendBroadcast(intent, SSO_BROADCAST_PERMISSION);
    }

    /**
     * Removes any SSO details from disk when the user has logged out.
     */
    public static synchronized void logOut(Context context) {
        // Unlike logIn, no broadcast is sent. The file deletion is the only signal of the logout.
        Log.d(TAG, "logOut");
        File ssoFile = SSOFileUtils.getLocalAppFile(context);
        if (ssoFile.exists()) {
            Log.d(TAG, "Deleting file: " + ssoFile.getAbsolutePath());
            boolean result = ssoFile.delete();
            if (!result) {
                Log.e(TAG, "Failed to delete file when logging out of SSO.  SSO changes may not be reflected in receiving applications.");
            }
        } else {
            Log.d(TAG, "Ignoring log out request because no file exists: " + ssoFile.getAbsolutePath());
        }
    }
}
