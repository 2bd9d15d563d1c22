package com.ixravio.careaware.sso.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.util.Log;

import com.ixravio.careaware.sso.broadcast.SSOBroadcastManager;
import com.ixravio.careaware.sso.common.SSOAuth;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/***
 * Watches for CareAware applications who are registered to authenticate users to another application
 * and notifies the calling application when authentication is obtained or authentication is changed
 * or removed because the other application has logged out.
 */
public class SSOAuthManager implements SSOFileObserver.FileChangeCallback {
    private static final String TAG = SSOAuthManager.class.getSimpleName();

    private final Context context;
    private SSOFileObserver fileObs;
    private SSOUpdate ssoUpdate;
    /**
     * False until the first rescan after registerForSSOUpdates. That first report always goes out,
     * even with a null SSOAuth, so the caller learns the initial state.
     */
    private boolean hasBeenReported = false;
    private SSOAuth previousSSOAuth;

    public SSOAuthManager(Context context) {
        this.context = context;
    }

    /**
     * Attempts to register for any user updates from CareAware applications.
     * @param ssoUpdate entity that should be notified when authentication has been obtained, changed or removed.
     */
    public void registerForSSOUpdates(SSOUpdate ssoUpdate) {
        // Register broadcast receiver for package install and uninstall events.
        IntentFilter packageFilter = new IntentFilter() {
            {
                addAction(Intent.ACTION_PACKAGE_ADDED);
                addAction(Intent.ACTION_PACKAGE_REMOVED);
                addDataScheme("package");
            }
        };
        // Installing or removing a package can change which app's directory is watched, so both
        // events trigger rescan.
        context.registerReceiver(ssoReceiver, packageFilter);

        // Register broadcast receiver to receive SSO login events.
        IntentFilter ssoFilter = new IntentFilter() {
            {
                addAction(SSOBroadcastManager.SSO_LOGIN_ACTION);
            }
        };
        // Only senders holding SSO_BROADCAST_PERMISSION can trigger this registration.
        context.registerReceiver(ssoReceiver, ssoFilter, SSOBroadcastManager.SSO_BROADCAST_PERMISSION, null);

        // Must be set before rescan, which calls ssoUpdate straight away.
        this.ssoUpdate = ssoUpdate;
        this.hasBeenReported = false;
        this.rescan();
    }

    /**
     * Scans for any changes to the currently observed file which may mean some authentication has been obtained, changed or removed.
     */
    public synchronized void rescan() {
        Log.d(TAG, "rescan()");

        //Detach any previous observer before searching again.
        if (fileObs != null) {
            // Only one directory is watched at a time. The old observer is stopped before a new
            // one may be attached.
            Log.d(TAG, "Un-observing file: " + fileObs.getPath());
            fileObs.stopWatching();
            fileObs = null;
        }

        attachFileObserverIfApplicationOfSameUserIdFound();

        SSOAuth ssoAuth = null;
        if (fileObs != null) {
            // getPath already ends with the separator, so "/data/user/0/com.b/files/" becomes
            // "/data/user/0/com.b/files/sso.json".
            ssoAuth = getSSOAuth(fileObs.getPath() + "sso.json");
        }

        if (!hasBeenReported){
            //The first time we should notify the callback of the authentication status.
            hasBeenReported = true;
            ssoUpdate.onUserUpdate(ssoAuth);
            previousSSOAuth = ssoAuth;
        } else {
            //Only notify when the authentication has changed.
            if ((ssoAuth != null && previousSSOAuth != null && !ssoAuth.equals(previousSSOAuth))
                    || (ssoAuth == null && previousSSOAuth != null)
                    || (previousSSOAuth == null && ssoAuth != null)) {
                // A move between null and non-null, or between unequal values, counts as a change.
                // The stored value is updated before the callback runs.
                previousSSOAuth = ssoAuth;
                ssoUpdate.onUserUpdate(ssoAuth);
            } else {
                Log.d(TAG, "Ignoring notify of rescan as authentication hasn't changed.");
            }
        }
    }

    private void attachFileObserverIfApplicationOfSameUserIdFound() {
        // Lists every package sharing this process's UID, including this one.
        String[] packageNames = context.getPackageManager().getPackagesForUid(Process.myUid());
        List<String> apps = Arrays.asList(packageNames);
        Log.d(TAG, "Total number of packages found: " + apps.size());

        String myPackage = context.getPackageName();
        String mPath = context.getFilesDir().getAbsolutePath();
        // Only the first package other than this one is watched; the rest are skipped.
        for (String app : apps) {
            if (!myPackage.equals(app)) {
                // Swaps package names in this app's files path. With myPackage "com.a", app
                // "com.b" and mPath "/data/user/0/com.a/files", socialPath is
                // "/data/user/0/com.b/files/". Every occurrence of myPackage in the path is
                // replaced.
                String socialPath = mPath.replace(myPackage, app) + File.separator;
                fileObs = new SSOFileObserver(socialPath, this);
                fileObs.startWatching();
                Log.d(TAG, "Observing file: " + app + " at location: " + socialPath);
                break;
            }
        }
    }

    private SSOAuth getSSOAuth(String filePath) {
        SSOAuth ssoAuthFromFile = null;
        File f = new File(filePath);

        // A missing file yields null, which rescan reports as no authentication.
        if (f.exists()) {
            StringBuilder data = new StringBuilder();
            FileInputStream fileInputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            try {
                fileInputStream = new FileInputStream(f);
                inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
                bufferedReader = new BufferedReader(inputStreamReader);

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    data.append(line);
                }
            } catch (IOException e) {
                Log.e(TAG, "An error occurred while attempting to read the applications SSO json file.", e);
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Buffered reader already closed.", e);
                    }
                }
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Input Reader already closed.", e);
                    }
                }

                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "File Input Stream already closed.", e);
                    }
                }
            }
            Gson gson = new Gson();
            String raw = data.toString();
            // Lines are joined without separators, which JSON tolerates. An empty file makes Gson
            // return null. Malformed JSON, such as a file the other app is still writing, makes
            // fromJson throw and is read as null too; its CLOSE_WRITE event rescans once the file
            // is whole.
            try {
                ssoAuthFromFile = GsonInstrumentation.fromJson(gson, raw, SSOAuth.class);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "The applications SSO json file could not be parsed.", e);
            }
        }

        return ssoAuthFromFile;
    }

    /**
     * Stops listening for any user updates from CareAware applications.
     */
    public synchronized void unRegisterForSSOUpdates() {
        ssoUpdate = null;
        if (fileObs != null) {
            fileObs.stopWatching();
        }
        fileObs = null;
        // Both filters were registered with the same receiver, so this single call removes both.
        context.unregisterReceiver(ssoReceiver);
    }

    /**
     * Called when there has been a change to a applications file in which the user details are stored on disk.
     */
    @Override
    public void onFileChange() {
        // Runs on the FileObserver's thread. rescan is synchronized against calls from the
        // broadcast receiver.
        rescan();
    }

    private final BroadcastReceiver ssoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive(): " + intent.getAction());
            rescan();
        }
    };
}
