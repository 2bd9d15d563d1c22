/*
 * Static helpers that each wrap one platform call: creating a child-first class loader, reading a
 * per-class cached value, and fetching the application's main executor.
 */
package com.ixravio.ion.util;

import com.ixravio.ion.security.IonApplication;

import dalvik.system.DelegateLastClassLoader;

import java.util.concurrent.Executor;

public final /* synthetic */ class PermissionUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * DelegateLastClassLoader searches the given path before asking the parent loader.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    /**
     * ClassValue computes the value for cls on its first request and returns the stored value
     * after that.
     */
    public static /* synthetic */ Object m(ClassValue classValueCtorCache, Class cls) {
        return classValueCtorCache.get(cls);
    }

    public static /* bridge */ /* synthetic */ Executor m(IonApplication ionApplication) {
        return ionApplication.getMainExecutor();
    }

    public static /* bridge */ /* synthetic */ void m() {
    }
}
