/*
 * Tests SizeBasedRollingPolicy and FileRoller directly against a temporary folder. The file helper
 * writes content and sets a modification time, so each test decides which file is oldest and which
 * is newest. The tests cover the size threshold, purging by count within the policy's own
 * prefix-number.log files, argument validation, and how the roller appends, starts new files and
 * recovers when its file is deleted.
 */
package com.ixravio.careaware.connect.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RollingRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    File file(String name, String content, long modified) throws IOException {
        File file = new File(temp.getRoot(), name);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        // setLastModified reports failure with false; asserting it keeps a test from running with
        // an order it did not set.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    @Test
    public void policyRollsOverWhenTheMaximumWouldBeReached() throws IOException {
        SizeBasedRollingPolicy policy = new SizeBasedRollingPolicy(temp.getRoot(), "app", 10, 2);
        File current = file("app-1.log", "12345", 1000);
        // 5 existing bytes plus 4 make 9, below the limit of 10. Plus 5 make exactly 10, which
        // triggers a rollover, so reaching the limit is enough and exceeding it is not required.
        assertFalse(policy.shouldTriggerRollover(current, new byte[4]));
        assertTrue(policy.shouldTriggerRollover(current, new byte[5]));
        assertTrue(policy.getActiveFileName().matches(".*/app-\\d+\\.log"));
    }

    @Test
    public void policyPurgeKeepsTheNewestOfItsOwnPattern() throws IOException {
        SizeBasedRollingPolicy policy = new SizeBasedRollingPolicy(temp.getRoot(), "app", 10, 3);
        File oldest = file("app-1.log", "a", 1000);
        File middle = file("app-2.log", "b", 2000);
        File newest = file("app-3.log", "c", 3000);
        File other = file("other-0.log", "d", 1);
        File notNumbered = file("app-x.log", "e", 1);

        // Three matching files under a limit of 3 still lose the oldest, so purging leaves two.
        policy.purgeOldFiles();

        assertFalse(oldest.exists());
        // other-0.log has another prefix and app-x.log has no number. Neither counts or is
        // deleted, even though both are the oldest by time.
        assertTrue(middle.exists() && newest.exists() && other.exists() && notNumbered.exists());
        assertEquals(newest, policy.getLatestFile());
    }

    @Test
    public void policyHasNoLatestFileInAnEmptyDirectory() {
        assertNull(new SizeBasedRollingPolicy(temp.getRoot(), "app", 10, 3).getLatestFile());
        // A missing directory also gives null and does not throw.
        assertNull(new SizeBasedRollingPolicy(new File(temp.getRoot(), "missing"), "app", 10, 3).getLatestFile());
    }

    @Test
    public void validateRejectsBadArguments() {
        File dir = temp.getRoot();
        assertEquals("directory cannot be null", assertThrows(IllegalArgumentException.class,
                () -> new SizeBasedRollingPolicy(null, "app", 1, 1)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> new SizeBasedRollingPolicy(dir, null, 1, 1));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> new SizeBasedRollingPolicy(dir, "  ", 1, 1)).getMessage().contains("filePrefix"));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> new SizeBasedRollingPolicy(dir, "app", 0, 1)).getMessage().contains("maxFileSize"));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> new SizeBasedRollingPolicy(dir, "app", 1, -1)).getMessage().contains("maxFiles"));
        // FileRoller rejects a null policy in the same way.
        assertThrows(IllegalArgumentException.class, () -> new FileRoller(null, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void rollerAppendsToTheLatestFileAfterItsHeader() throws IOException {
        // app-2.log is the newest by both time and name, so the roller must open it rather than
        // start a file.
        File latest = file("app-2.log", "earlier\n", 2000);
        file("app-1.log", "older\n", 1000);

        FileRoller roller = new FileRoller(new SizeBasedRollingPolicy(temp.getRoot(), "app", 1000, 5),
                RuntimeEnvironment.getApplication());
        roller.write("next\n");
        roller.closeStream();

        String content = read(latest);
        // The earlier content is kept, and the roller's header follows it before any new text.
        assertTrue(content.startsWith("earlier\n" + RollingLogServiceTest.HEADER));
        // The end marker and a blank line close the header block before the written text.
        assertTrue(content.contains("/***** END OF PID CAPTURE *****/\n\nnext\n"));
    }

    @Test
    public void rollerStartsANewFileWhenTheCurrentIsFull() throws IOException {
        FileRoller roller = new FileRoller(new SizeBasedRollingPolicy(temp.getRoot(), "app", 200, 5),
                RuntimeEnvironment.getApplication());
        roller.write("first\n");
        File first = roller.getRollingPolicy().getLatestFile();
        // Waits so that the file started by the next write gets a name different from the first
        // one.
        sleepPastTheMillisecond();
        // A 101-byte line, 100 x's plus a newline, cannot fit beside the header and "first\n"
        // under 200 bytes. The roller therefore starts a second file, which gets its own header.
        roller.write(new String(new char[100]).replace('\0', 'x') + "\n");
        roller.closeStream();

        File[] files = temp.getRoot().listFiles();
        assertEquals(2, files.length);
        for (File file : files) {
            assertTrue(read(file).startsWith(RollingLogServiceTest.HEADER));
        }
        // The first file still ends with "first\n", which shows the long line went only to the new
        // file.
        assertTrue(read(first).endsWith("first\n"));
    }

    @Test
    public void rollerRecoversFromADeletedFileByRollingOver() throws IOException {
        FileRoller roller = new FileRoller(new SizeBasedRollingPolicy(temp.getRoot(), "app", 1000, 5),
                RuntimeEnvironment.getApplication());
        roller.write("one\n");
        File deleted = roller.getRollingPolicy().getLatestFile();
        assertTrue(deleted.delete());
        sleepPastTheMillisecond();

        // The first write after the deletion throws IOException and its text is lost. The roller
        // then rolls over, so the next write succeeds in a new file.
        assertThrows(IOException.class, () -> roller.write("lost\n"));
        roller.write("two\n");
        roller.closeStream();

        File[] files = temp.getRoot().listFiles();
        assertEquals(1, files.length);
        // The new file gets a new name; the deleted file is not recreated.
        assertNotEquals(deleted.getName(), files[0].getName());
        String content = read(files[0]);
        assertTrue(content.startsWith(RollingLogServiceTest.HEADER));
        assertTrue(content.endsWith("\ntwo\n"));
        assertFalse(Arrays.asList(content.split("\n")).contains("lost"));
    }

    /**
     * Sleeps 2 ms to move the clock past the current millisecond. An interrupt is re-flagged on
     * the thread rather than discarded.
     */
    static void sleepPastTheMillisecond() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
