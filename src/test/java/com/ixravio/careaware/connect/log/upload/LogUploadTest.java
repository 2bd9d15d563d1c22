/*
 * Drives the log-upload activity end to end under Robolectric, against a local LogServer stub that
 * saves each upload into a temporary folder. setUp installs a synchronous WorkManager, starts the
 * stub and builds a Volley queue. Before each launch, embed publishes the upload settings through
 * LogUploadActivity's companion. uploadAndAwaitEvent then starts the activity and polls the log
 * until the worker reports its event. The tests check the zip kept in zipFiles, the copy and
 * properties the stub received, the pruning of old zips and the event text; tearDown releases the
 * queue, the stub and the work database.
 */
package com.ixravio.careaware.connect.log.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixravio.careaware.connect.common.activities.LogUploadActivity;
import com.ixravio.careaware.connect.common.model.UploadLogsInfo;
import com.ixravio.stubs.LogServer;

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
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    /**
     * Extra key for user feedback; the success test expects its value under FEEDBACK= in the event
     * and never the key itself.
     */
    static final String FEEDBACK_EXTRA = "com.ixravio.careaware.connect.extra.FEEDBACK";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Its files directory holds the logs/ sources the upload zips and the zipFiles/ folder where
     * zips are kept.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder the stub writes each received zip into, with a sibling .properties file; an empty
     * listing means nothing arrived.
     */
    private File storage;
    private LogServer server;
    private RequestQueue queue;

    @Before
    public void setUp() throws IOException {
        // SynchronousExecutor runs enqueued work on the calling thread, so the upload worker runs
        // during launch; this must happen before any activity starts.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).setMinimumLoggingLevel(Log.DEBUG).build());
        storage = temp.newFolder("server");
        server = LogServer.start(storage);
        queue = Volley.newRequestQueue(app);
    }

    @After
    public void tearDown() {
        // Stops the queue's threads and the stub so the next test begins with a fresh server and
        // WorkManager database.
        queue.stop();
        server.stop();
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    void embed(String loggingUrl) {
        // Must run before the activity starts; "device-42" is what the stub later records as
        // deviceId.
        LogUploadActivity.Companion.setUploadLogsInfo(new UploadLogsInfo(loggingUrl, "ConnectLogs", queue,
                Collections.singletonMap("user", "nurse1"), "device-42"));
    }

    /** Starts the activity as the app does and idles the main looper until the worker's event is reported. */
    static String uploadAndAwaitEvent(Intent intent) throws InterruptedException {
        // Clearing first matters when one test uploads twice, otherwise the first event would be
        // returned again.
        ShadowLog.clear();
        Robolectric.buildActivity(LogUploadActivity.class, intent).setup();
        // Each pass idles the main looper so posted Volley callbacks run, checks the tag, then
        // sleeps 20 ms to let network threads progress; after 20 s it fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the message of the first item under the tag; the loop only serves to take it
            // when one exists.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OrionEventReporter")) {
                return item.msg;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no upload event reported");
    }

    File write(String path, String content) throws IOException {
        File file = new File(app.getFilesDir(), path);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    /**
     * Names are sorted so comparisons do not depend on the order entries were written;
     * UploadRulesTest reuses this.
     */
    static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void zipsTheLogsWithFeedbackAndUploadsThem() throws Exception {
        embed(server.url());
        // Two logs with content, one nested, plus an empty log that the expected zip leaves out.
        write("logs/app-1.log", "first log\n");
        write("logs/nested/app-2.log", "second log\n");
        write("logs/empty.log", "");
        File zipDir = new File(app.getFilesDir(), "zipFiles");
        // Eleven old zips get mtimes 1000 to 11000 ms; with the new zip that is twelve, so
        // expecting ten means two are removed, and old-0, the oldest, must be one of them.
        for (int i = 0; i < 11; i++) {
            assertTrue(write("zipFiles/LogZip-old-" + i + ".zip", "old").setLastModified(1000L * (i + 1)));
        }

        // The feedback holds a quote and a backslash; the event is expected to show said \"hi\"
        // \\o/, each quote escaped and the backslash doubled.
        String event = uploadAndAwaitEvent(new Intent(app, LogUploadActivity.class)
                .putExtra(FEEDBACK_EXTRA, "said \"hi\" \\o/")
                .putExtra("reason", "crash"));

        // Only the zips are counted; the .properties files sit beside them.
        File[] stored = storage.listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, stored.length);
        File local = new File(zipDir, stored[0].getName());
        // Name pattern is LogZip- then four digits, five dash-separated two-digit groups and three
        // digits, e.g. LogZip-dddd-dd-dd-dd-dd-dd-ddd.zip.
        assertTrue(local.getName().matches("LogZip-\\d{4}(-\\d\\d){5}-\\d{3}\\.zip"));
        // The zip kept locally must be byte-for-byte the one the stub received.
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(stored[0].toPath()));
        assertEquals(List.of("app-1.log", "nested/app-2.log", "uploadDetails.json"), entries(local));
        // The staging folder is expected to be gone once the zip is built.
        assertFalse(new File(app.getFilesDir(), "filesToUpload").exists());
        assertEquals(10, zipDir.list().length);
        assertFalse(new File(zipDir, "LogZip-old-0.zip").exists());

        Properties beside = new Properties();
        try (FileInputStream in = new FileInputStream(new File(storage, stored[0].getName() + ".properties"))) {
            beside.load(in);
        }
        assertEquals("device-42", beside.getProperty("deviceId"));
        assertEquals(android.os.Build.MANUFACTURER, beside.getProperty("vendor"));
        assertEquals(android.os.Build.MODEL, beside.getProperty("model"));

        assertTrue(event, event.startsWith("Event CAC_COMMON_DEBUG.LOGS_UPLOAD_REQUEST_SUCCESS [GENERAL] "));
        assertTrue(event, event.contains("FEEDBACK=said \\\"hi\\\" \\\\o/"));
        assertTrue(event, event.contains("REQUEST_PATH=" + server.url()));
        // Size is reported in whole kilobytes by integer division, e.g. a 2500-byte zip gives
        // FILE_SIZE_KB=2.
        assertTrue(event, event.contains("FILE_SIZE_KB=" + local.length() / 1024));
        assertTrue(event, event.contains("reason=crash"));
        assertFalse(event, event.contains(FEEDBACK_EXTRA) || event.contains("HTTP_ERROR_CODE"));
    }

    @Test
    public void reportsFailuresWithTheHttpStatusWhenThereIsOne() throws Exception {
        // Swapping the stub's path for /elsewhere gives a URL the stub answers with 404.
        embed(server.url().replace(LogServer.PATH, "/elsewhere"));
        String rejected = uploadAndAwaitEvent(new Intent(app, LogUploadActivity.class));
        assertTrue(rejected, rejected.startsWith("Event CAC_COMMON_DEBUG.LOGS_UPLOAD_REQUEST_FAILURE [GENERAL] "));
        assertTrue(rejected, rejected.contains("HTTP_ERROR_CODE=404"));
        assertFalse(rejected, rejected.contains("FEEDBACK"));

        int closedPort;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the upload fails with no HTTP status.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        embed("http://127.0.0.1:" + closedPort + LogServer.PATH);
        String unreachable = uploadAndAwaitEvent(new Intent(app, LogUploadActivity.class).putExtra(FEEDBACK_EXTRA, "x"));
        assertTrue(unreachable, unreachable.startsWith("Event CAC_COMMON_DEBUG.LOGS_UPLOAD_REQUEST_FAILURE"));
        assertFalse(unreachable, unreachable.contains("HTTP_ERROR_CODE"));

        // No logs were written, so both failed uploads kept a zip holding only uploadDetails.json,
        // and the stub stored nothing.
        File[] zips = new File(app.getFilesDir(), "zipFiles").listFiles();
        assertEquals(2, zips.length);
        for (File zip : zips) {
            assertEquals(List.of("uploadDetails.json"), entries(zip));
        }
        assertEquals(0, storage.list().length);
    }
}
