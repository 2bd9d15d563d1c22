package com.ixravio.careaware.sso.common;

import android.content.Context;

import java.io.File;

/**
 * Locates the file in which an app shares its sign-in with its sibling apps.
 */
public final class SSOFileUtils {

    private static final String SSO_FILE_NAME = "sso.json";

    private SSOFileUtils() {
    }

    /**
     * @return this app's files dir/sso.json.
     */
    public static File getLocalAppFile(Context context) {
        return new File(context.getFilesDir(), SSO_FILE_NAME);
    }
}
