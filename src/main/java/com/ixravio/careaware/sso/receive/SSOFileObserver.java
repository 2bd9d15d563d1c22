package com.ixravio.careaware.sso.receive;

import android.os.FileObserver;
import android.util.Log;

/**
 * Observes changes to SSO file and notifies any registered {@link FileChangeCallback} with any changes to the file that occur.
 */
public class SSOFileObserver extends FileObserver {
    private static final String TAG = SSOFileObserver.class.getSimpleName();

    private final FileChangeCallback fileChangeCallback;
    private final String path;

    public SSOFileObserver(String path, FileChangeCallback fileChangeCallback) {
        // Watches the directory rather than the file. CLOSE_WRITE fires once a writer closes the
        // file, and CREATE and DELETE cover login and logout.
        super(path, CLOSE_WRITE|CREATE|DELETE);
        this.fileChangeCallback = fileChangeCallback;
        this.path = path;
    }

    @Override
    public void onEvent(int event, String pathFileChanged) {
        // pathFileChanged is relative to the watched directory and may be null, which equals
        // treats as no match.
        if ("sso.json".equals(pathFileChanged)) {
            Log.d(TAG, "onEvent: " + event);
            fileChangeCallback.onFileChange();
        } else {
            Log.v(TAG, "Ignoring file observer event: " + event + " because it is for path: " + pathFileChanged);
        }
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Callback interface to let interested classes know the file being observed has been changed by another CareAware application.
     */
    public interface FileChangeCallback {
        /**
         * Called in changes to the currently watched file are made.
         */
        void onFileChange();
    }
}
