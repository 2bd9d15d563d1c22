package com.ixravio.ion.security;

import android.app.Application;

/**
 * The app's {@link Application}; it keeps itself for the parts that need the app's context.
 */
public class IonApplication extends Application {

    private static IonApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static IonApplication getInstance() {
        return instance;
    }
}
