package com.ixravio.careaware.connect.example;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.ixravio.ion.security.IonApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("app: " + app.getClass() + " " + app.getPackageName());
        assertTrue(app instanceof IonApplication);
    }
}
