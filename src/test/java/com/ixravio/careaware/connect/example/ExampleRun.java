package com.ixravio.careaware.connect.example;

import android.app.Application;
import android.content.Intent;

import com.ixravio.careaware.connect.log.RollingLogService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Runs each job from its start under Robolectric and prints what it produced. Only the host's and
 * the embedding app's part is done here.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        captureLogs();
    }

    /** Job 1: the device's logcat is not here, so a script prints the lines to capture. */
    private void captureLogs() throws Exception {
        File script = new File(app.getCacheDir(), "print-lines.sh");
        FileUtils.writeStringToFile(script,
                "for i in 1 2 3 4 5 6; do echo \"example log line $i\"; sleep 0.01; done\nexec sleep 60\n",
                StandardCharsets.UTF_8);
        Intent intent = new Intent(app, RollingLogService.class)
                .putExtra(RollingLogService.EXTRA_LOG_CAT_COMMAND, "sh " + script.getAbsolutePath())
                .putExtra(RollingLogService.EXTRA_LOG_DIRECTORY_PATH, "logs")
                .putExtra(RollingLogService.EXTRA_LOG_MAX_BYTES, 200)
                .putExtra(RollingLogService.EXTRA_LOG_MAX_FILES, 5);
        ServiceController<RollingLogService> service =
                Robolectric.buildService(RollingLogService.class, intent).create().startCommand(0, 1);
        File logs = new File(app.getFilesDir(), "logs");
        long deadline = System.currentTimeMillis() + 20000;
        while (!FileUtils.listFiles(logs, null, false).stream().anyMatch(f -> contains(f, "line 6"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        service.destroy();
        System.out.println("== Job 1: rolling log files in " + logs);
        for (File file : FileUtils.listFiles(logs, null, false)) {
            System.out.println("-- " + file.getName() + " (" + file.length() + " bytes)");
            System.out.print(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        }
    }

    private static boolean contains(File file, String text) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains(text);
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
