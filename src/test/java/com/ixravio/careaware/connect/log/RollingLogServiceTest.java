/*
 * Runs RollingLogService under Robolectric with a shell script in place of the log command, then
 * checks the files it writes in the app's files dir under "logs". Helpers build the script and the
 * start intent, list the service's own files sorted by name, and poll until a line appears. Each
 * test destroys its service, and noChildLeft then checks that no capture process is still running.
 * The tests cover rollover and purge limits, appending after a restart, the purge-data extra, and
 * the defaults used for non-positive limits.
 */
package com.ixravio.careaware.connect.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RollingLogServiceTest {

    /**
     * Each capture writes this marker before its output, so the tests can see where one capture's
     * output begins in a shared file.
     */
    static final String HEADER = "/***** BEGINNING OF PID CAPTURE *****/";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File logDir;
    private String pattern;

    @Before
    public void setUp() {
        logDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        // Only names of the form packageName-digits.log count. \Q…\E quotes the package name so
        // its dots match only dots; "<package>-42.log" matches, "other.txt" does not.
        pattern = "\\Q" + RuntimeEnvironment.getApplication().getPackageName() + "\\E-\\d+\\.log";
    }

    @After
    public void noChildLeft() throws Exception {
        // Gives child processes up to 5 seconds to exit after the test's destroy, and fails if any
        // is still running.
        long deadline = System.currentTimeMillis() + 5000;
        while (ProcessHandle.current().children().findAny().isPresent() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse("capture command outlived the service", ProcessHandle.current().children().findAny().isPresent());
    }

    /** A command that prints the given lines, slowly enough for distinct file names, then blocks. */
    String command(String prefix, int count) throws IOException {
        File script = temp.newFile();
        // seq -w pads numbers to the same width, so a count of 40 gives line01 to line40. exec
        // sleep 60 keeps the process alive, so it ends only when the service stops it.
        FileUtils.writeStringToFile(script, "for i in $(seq -w 1 " + count + "); do echo " + prefix + "$i; sleep 0.01; done\nexec sleep 60\n",
                StandardCharsets.UTF_8);
        return "sh " + script.getAbsolutePath();
    }

    Intent intent(String command) {
        return new Intent(RuntimeEnvironment.getApplication(), RollingLogService.class)
                .putExtra(RollingLogService.EXTRA_LOG_CAT_COMMAND, command)
                .putExtra(RollingLogService.EXTRA_LOG_DIRECTORY_PATH, "logs");
    }

    ServiceController<RollingLogService> start(Intent intent) {
        ServiceController<RollingLogService> controller = Robolectric.buildService(RollingLogService.class, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    List<File> logFiles() {
        // listFiles returns null for a missing directory, which is treated as no files.
        File[] files = logDir.listFiles((dir, name) -> name.matches(pattern));
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        // awaitLine treats the last file in this name order as the one currently being written.
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    void awaitLine(String line) throws Exception {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (System.currentTimeMillis() < deadline) {
            List<File> files = logFiles();
            // Requiring the trailing newline means the whole line has been written, and keeps
            // "line4" from matching inside "line40".
            if (!files.isEmpty() && read(files.get(files.size() - 1)).contains(line + "\n")) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("never logged: " + line);
    }

    @Test
    public void capturesCommandOutputIntoRollingFiles() throws Exception {
        assertTrue(logDir.mkdirs());
        File other = new File(logDir, "other.txt");
        FileUtils.writeStringToFile(other, "keep", StandardCharsets.UTF_8);
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "logs")
                .setSmallIcon(android.R.drawable.ic_menu_info_details).setContentTitle("Logging").build();

        // Forty lines against a 200-byte, three-file limit force several rollovers, so purging
        // must drop the oldest lines.
        ServiceController<RollingLogService> controller = start(intent(command("line", 40))
                .putExtra(RollingLogService.EXTRA_LOG_MAX_BYTES, 200)
                .putExtra(RollingLogService.EXTRA_LOG_MAX_FILES, 3)
                .putExtra(RollingLogService.EXTRA_FOREGROUND_NOTIFICATION, notification));
        awaitLine("line40");
        // The service must go to the foreground with exactly the notification passed in the extra.
        assertEquals(notification, shadowOf(controller.get()).getLastForegroundNotification());
        controller.destroy();

        List<File> files = logFiles();
        assertEquals(3, files.size());
        List<Integer> numbers = new ArrayList<>();
        for (File file : files) {
            // No file reaches the limit, because the policy rolls over before a write would bring
            // a file to it.
            assertTrue(file.length() < 200);
            String content = read(file);
            assertTrue(content.startsWith(HEADER));
            for (String line : content.split("\n")) {
                if (line.startsWith("line")) {
                    numbers.add(Integer.parseInt(line.substring(4)));
                }
            }
        }
        for (int i = 0; i < numbers.size(); i++) {
            // The kept numbers must be the last ones, in order, ending at 40; if 12 lines are
            // kept, they read 29 to 40.
            assertEquals(40 - numbers.size() + 1 + i, (int) numbers.get(i));
        }
        assertTrue(numbers.size() < 40);
        // Purging leaves alone files that do not match the pattern.
        assertEquals("keep", read(other));
    }

    @Test
    public void restartAppendsToTheNewestFile() throws Exception {
        ServiceController<RollingLogService> first = start(intent(command("first", 2)));
        awaitLine("first2");
        first.destroy();
        // The first run leaves exactly one file, and the restart must keep writing to it.
        File newest = logFiles().get(0);

        ServiceController<RollingLogService> second = start(intent(command("second", 1)));
        awaitLine("second1");
        second.destroy();

        assertEquals(Arrays.asList(newest), logFiles());
        String content = read(newest);
        // A second header after first2 shows that the restart appended to the old file and did not
        // start a new one.
        assertTrue(content.indexOf("first2\n") < content.lastIndexOf(HEADER));
        assertTrue(content.endsWith("second1\n"));
    }

    @Test
    public void purgeEmptiesTheDirectoryFirst() throws Exception {
        ServiceController<RollingLogService> first = start(intent(command("old", 1)));
        awaitLine("old1");
        first.destroy();
        FileUtils.writeStringToFile(new File(logDir, "other.txt"), "x", StandardCharsets.UTF_8);

        // With EXTRA_PURGE_DATA the directory is emptied before capture, so other.txt is deleted
        // too; the first test shows that a normal purge keeps such files.
        ServiceController<RollingLogService> second = start(intent(command("new", 1))
                .putExtra(RollingLogService.EXTRA_PURGE_DATA, true));
        awaitLine("new1");
        second.destroy();

        List<File> files = logFiles();
        assertEquals(1, files.size());
        assertEquals(1, logDir.list().length);
        String content = read(files.get(0));
        assertTrue(content.startsWith(HEADER));
        assertFalse(content.contains("old1"));
    }

    @Test
    public void nonPositiveExtrasTakeTheDefaults() throws Exception {
        ServiceController<RollingLogService> controller = start(intent(command("x", 1))
                .putExtra(RollingLogService.EXTRA_LOG_MAX_BYTES, 0)
                .putExtra(RollingLogService.EXTRA_LOG_MAX_FILES, -2));
        awaitLine("x1");
        // roller is private, so it is read by reflection to reach the policy that the service
        // built from its extras.
        FileRoller roller = ReflectionHelpers.getField(controller.get(), "roller");
        SizeBasedRollingPolicy policy = (SizeBasedRollingPolicy) roller.getRollingPolicy();
        controller.destroy();

        assertNotNull(shadowOf(controller.get()));
        // A size of 0 and a count of -2 both fall back to the defaults: 5 * 1024 * 1024 = 5242880
        // bytes and 20 files.
        assertEquals(5 * 1024 * 1024, policy.getMaxFileSize());
        assertEquals(20, policy.getMaxFiles());
    }
}
