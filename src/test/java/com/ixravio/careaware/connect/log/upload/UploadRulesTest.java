/*
 * Checks the pieces the log upload relies on, each in isolation. FileConsolidator moves files and
 * folder trees, ZipManager names its entries, and VolleyMultipartRequest lays out a multipart
 * body. write places files under a JUnit temporary folder, and FileUtils creates any missing
 * parent folders. Robolectric supplies the application and Build values the request needs. Upload
 * settings are published through LogUploadActivity's companion before the request is built.
 */
package com.ixravio.careaware.connect.log.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixravio.careaware.connect.common.activities.LogUploadActivity;
import com.ixravio.careaware.connect.common.model.UploadLogsInfo;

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
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    File write(String path, String content) throws IOException {
        File file = new File(temp.getRoot(), path);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    @Test
    public void consolidatorKeepsNestedFoldersAndSkipsEmptyOnes() throws IOException {
        write("logs/a.log", "a");
        write("logs/deep/er/a.log", "b");
        File empty = write("logs/deep/empty.log", "");
        File target = new File(temp.getRoot(), "staging");

        // The staging folder should get a.log and the deep/er tree; empty.log stays in the source,
        // emptied source folders remain, and moved files are gone from the source.
        FileConsolidator.getInstance().consolidate(new File(temp.getRoot(), "logs"), target);

        // Sorted, because File.list gives no fixed order.
        assertEquals(List.of("a.log", "deep"), List.of(sorted(target.list())));
        assertEquals("a", FileUtils.readFileToString(new File(target, "a.log"), StandardCharsets.UTF_8));
        assertEquals("b", FileUtils.readFileToString(new File(target, "deep/er/a.log"), StandardCharsets.UTF_8));
        assertTrue(empty.exists());
        assertTrue(new File(temp.getRoot(), "logs/deep/er").isDirectory());
        assertFalse(new File(temp.getRoot(), "logs/a.log").exists());
    }

    @Test
    public void consolidatorMovesAFileOntoANonDirectoryPath() throws IOException {
        File source = write("report.json", "new");
        File existing = write("existing.json", "old");

        // An existing plain file as target is replaced by the source's content and the source is
        // removed.
        FileConsolidator.getInstance().consolidate(source, existing);

        assertFalse(source.exists());
        assertEquals("new", FileUtils.readFileToString(existing, StandardCharsets.UTF_8));
        // A missing source and a null source are each expected to return without throwing and
        // leave the target as it was.
        FileConsolidator.getInstance().consolidate(new File(temp.getRoot(), "missing"), existing);
        FileConsolidator.getInstance().consolidate(null, existing);
        assertTrue(existing.isFile());
    }

    @Test
    public void zipEntriesAreRelativeToTheGivenFilesParent() throws IOException {
        File top = write("staging/top.txt", "t");
        File dir = new File(temp.getRoot(), "staging/sub");
        write("staging/sub/inner.txt", "i");
        File zip = new File(temp.getRoot(), "out.zip");

        // Entries are named relative to each given file's parent: staging/top.txt becomes top.txt
        // and the sub folder is walked into sub/inner.txt, with no staging/ prefix.
        ZipManager.getInstance().zip(new File[]{top, dir}, zip);

        assertEquals(List.of("sub/inner.txt", "top.txt"), LogUploadTest.entries(zip));
        File none = new File(temp.getRoot(), "none.zip");
        // An empty array is expected to produce no zip file at all.
        ZipManager.getInstance().zip(new File[0], none);
        assertFalse(none.exists());
    }

    @Test
    public void multipartBodyHoldsEachPartBetweenBoundaries() throws Exception {
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        // The device id in the body, "device-7", comes only from these settings, so they must be
        // set before the request is built.
        LogUploadActivity.Companion.setUploadLogsInfo(new UploadLogsInfo("http://127.0.0.1/logs", "ConnectLogs",
                queue, Collections.emptyMap(), "device-7"));
        // The bytes include 0xff and CRLF to show the file part is copied raw; ISO-8859-1 maps
        // each byte to one char, so string checks compare bytes.
        byte[] zipBytes = {0, 1, 2, (byte) 0xff, '\r', '\n'};
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "http://127.0.0.1/logs",
                new File("LogZip-1.zip"), zipBytes, response -> { }, error -> { }, RuntimeEnvironment.getApplication());

        String contentType = request.getBodyContentType();
        assertTrue(contentType.matches("multipart/form-data;boundary=apiclient-\\d+"));
        String boundary = contentType.substring(contentType.indexOf('=') + 1);
        String body = new String(request.getBody(), StandardCharsets.ISO_8859_1);

        // deviceId, vendor and model each appear as a form-data part framed by the boundary and
        // CRLFs.
        for (String[] part : new String[][]{{"deviceId", "device-7"}, {"vendor", Build.MANUFACTURER}, {"model", Build.MODEL}}) {
            assertTrue(body, body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + part[0] + "\"\r\n\r\n" + part[1] + "\r\n"));
        }
        assertTrue(body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"LogZip-1.zip\"\r\n\r\n"
                + new String(zipBytes, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary));
        assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));
        // Four opening boundaries (three fields and the file) plus the closing one make five
        // markers; split with limit -1 keeps the trailing piece, giving 6.
        assertEquals(6, body.split("--" + boundary, -1).length);
        queue.stop();
    }

    /**
     * Sorts in place and returns the same array.
     */
    static String[] sorted(String[] names) {
        java.util.Arrays.sort(names);
        return names;
    }
}
