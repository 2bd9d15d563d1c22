/*
 * Robolectric tests for the app's file helper, all working under the application's files
 * directory. They check where file handles resolve and that their directories get made, date-based
 * purging, whole-file writes with trimmed reads, and deletion of single files or whole
 * directories. The write helper sets both the contents and the modification time, so purge order
 * is fixed by the test.
 */
package com.ixravio.careaware.connect.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Forces the modification time and fails the test if the file system refuses it, so purge
     * order rests on these numbers alone.
     */
    File write(File file, String content, long modified) {
        FileUtils.writeContentsToFile(file, content);
        assertTrue(file.setLastModified(modified));
        return file;
    }

    @Test
    public void fileHandleLiesInTheSandboxOnThisApiLevel() {
        File handle = FileUtils.getFileHandle(context, false, "External", "a/b", "f.txt");
        assertEquals(new File(context.getFilesDir(), "a/b/f.txt"), handle);
        assertTrue(handle.getParentFile().isDirectory());
        assertEquals(new File(context.getFilesDir(), "a/b"), FileUtils.getFileHandle(context, false, null, "a/b").getAbsoluteFile());
    }

    @Test
    public void purgeKeepsTheNewestMatchingFiles() {
        File dir = FileUtils.getFileHandle(context, true, null, "purge");
        File oldest = write(new File(dir, "x-1"), "1", 1000);
        File middle = write(new File(dir, "x-2"), "2", 2000);
        File newest = write(new File(dir, "x-3"), "3", 3000);
        File other = write(new File(dir, "y-0"), "4", 1);

        // Only names matching x-\d+ count: x-3 (3000) and x-2 (2000) stay, x-1 (1000) goes, and
        // y-0 stays although it is oldest.
        FileUtils.purgeExcessFilesByDate(dir, 2, "x-\\d+");

        assertFalse(oldest.exists());
        assertTrue(middle.exists() && newest.exists() && other.exists());

        // With no pattern, all three remaining files count, so keeping one leaves x-3 (3000) and
        // removes x-2 (2000) and y-0 (1).
        FileUtils.purgeExcessFilesByDate(context, 1, false, null, "purge");
        assertEquals(1, dir.list().length);
        assertTrue(newest.exists());
    }

    @Test
    public void contentsAreWrittenOverAndReadBackJoinedAndTrimmed() {
        File file = new File(context.getFilesDir(), "contents.txt");
        FileUtils.writeContentsToFile(file, "a much longer first version");
        FileUtils.writeContentsToFile(file, "é");
        // é is two bytes in UTF-8, so a length of 2 shows the longer first version was cut off,
        // not written over in place.
        assertEquals(2, file.length());
        FileUtils.writeContentsToFile(file, "  a\nb \n");
        assertEquals(7, file.length());
        // The seven bytes read back as "ab": the newlines are dropped and the outer spaces
        // trimmed.
        assertEquals("ab", FileUtils.loadContentsFromFile(file));
        assertNull(FileUtils.loadContentsFromFile(new File(context.getFilesDir(), "missing.txt")));
    }

    @Test
    public void deleteFileRemovesAFileOrAWholeDirectory() {
        File dir = FileUtils.getFileHandle(context, false, "Base", "del/inner");
        write(new File(dir, "a.txt"), "a", 1000);
        File single = write(new File(context.getFilesDir(), "del/b.txt"), "b", 1000);

        FileUtils.deleteFile(context, "del", "b.txt", false, "Base");
        assertFalse(single.exists());
        assertTrue(dir.exists());

        FileUtils.deleteFile(context, "del", null, false, "Base");
        assertFalse(new File(context.getFilesDir(), "del").exists());
        // With the flag true, deleting an absent file still leaves del as a directory, though the
        // call before removed it.
        FileUtils.deleteFile(context, "del", "gone.txt", true, "Base");
        assertTrue(new File(context.getFilesDir(), "del").isDirectory());
    }
}
