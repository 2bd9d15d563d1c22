/*
 * Runs several jobs end to end in one Robolectric test and prints what each one produces, without
 * asserting anything. run calls them in a fixed order: log capture through RollingLogService, log
 * upload through LogUploadActivity and WorkManager, a sign-in shared with a sibling package,
 * message parsing, and finally handing the push token to login. Each job sets up the host state it
 * needs, such as a test WorkManager, a shared uid or a Play services result. The server and
 * request queue of the upload job are stopped in a finally block.
 */
package com.ixravio.careaware.connect.example;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixravio.careaware.connect.common.activities.LogUploadActivity;
import com.ixravio.careaware.connect.common.model.UploadLogsInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.util.concurrent.ListenableFuture;
import com.ixravio.careaware.connect.log.RollingLogService;
import com.ixravio.careaware.connect.messenger.model.AlertLifecycleStatus;
import com.ixravio.careaware.connect.messenger.model.AlertPriority;
import com.ixravio.careaware.connect.messenger.model.AlertWebsocketNotificationData;
import com.ixravio.careaware.connect.messenger.model.ConnectMessage;
import com.ixravio.careaware.connect.messenger.model.MessagePriority;
import com.ixravio.careaware.connect.messenger.model.PlatformInfo;
import com.ixravio.careaware.connect.messenger.notification.FCMNotificationMessage;
import com.ixravio.careaware.connect.messenger.utils.ConnectMessageManager;
import com.ixravio.ion.webview.JSMessage;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;
import com.ixravio.careaware.connect.utils.FCMLoginHelper;
import com.ixravio.careaware.sso.broadcast.SSOBroadcastManager;
import com.ixravio.careaware.sso.common.SSOAuth;
import com.ixravio.careaware.sso.receive.SSOAuthManager;
import com.ixravio.stubs.LogServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each job from its start under Robolectric and prints what it produced. Only the host's and
 * the embedding app's part is done here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class ExampleRun {

    /**
     * This Robolectric application supplies every job's files dir, cache dir, content resolver and
     * package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        captureLogs();
        uploadLogs();
        shareSignIn();
        readMessages();
        handTokenToLogin();
    }

    /** Job 1: the device's logcat is not here, so a script prints the lines to capture. */
    private void captureLogs() throws Exception {
        // The script prints six numbered lines about 10 ms apart, then execs a 60-second sleep.
        // The capture command therefore stays alive until the service is destroyed instead of
        // exiting on its own.
        File script = new File(app.getCacheDir(), "print-lines.sh");
        FileUtils.writeStringToFile(script,
                "for i in 1 2 3 4 5 6; do echo \"example log line $i\"; sleep 0.01; done\nexec sleep 60\n",
                StandardCharsets.UTF_8);
        // The small 200-byte and five-file limits keep the output short enough to print. The
        // directory "logs" is resolved under the app's files dir, which is where the listing below
        // looks.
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
        // The capture ends before the files are listed and printed.
        service.destroy();
        System.out.println("== Job 1: rolling log files in " + logs);
        for (File file : FileUtils.listFiles(logs, null, false)) {
            System.out.println("-- " + file.getName() + " (" + file.length() + " bytes)");
            System.out.print(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        }
    }

    /** Job 2: the embedding app points the upload at the stand-in log server and starts the activity. */
    private void uploadLogs() throws Exception {
        // SynchronousExecutor makes the test WorkManager run enqueued work on the thread that
        // enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        File storage = new File(app.getCacheDir(), "log-server");
        LogServer server = LogServer.start(storage);
        RequestQueue queue = Volley.newRequestQueue(app);
        try {
            // uploadLogsInfo is a lateinit field on the activity's companion. If it is unset,
            // provideUploadLogsInfo throws UninitializedPropertyAccessException, so it is set
            // before the activity starts.
            LogUploadActivity.Companion.setUploadLogsInfo(new UploadLogsInfo(server.url(), "ConnectLogs", queue,
                    Collections.singletonMap("user", "example-user"), "example-device"));
            // Clearing the log first ensures that the first OrionEventReporter entry found below
            // comes from this upload.
            ShadowLog.clear();
            // setup runs onCreate. onCreate copies this FEEDBACK extra into the worker's input
            // data, enqueues the work and finishes.
            Robolectric.buildActivity(LogUploadActivity.class, new Intent(app, LogUploadActivity.class)
                    .putExtra("com.ixravio.careaware.connect.extra.FEEDBACK", "The app froze after \"Save\"")).setup();
            long deadline = System.currentTimeMillis() + 20000;
            // Idles the main looper on each pass so that callbacks Volley posts to it are
            // delivered. If no event is logged within 20 seconds, get(0) below throws.
            while (ShadowLog.getLogsForTag("OrionEventReporter").isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("== Job 2: " + ShadowLog.getLogsForTag("OrionEventReporter").get(0).msg);
            for (File stored : storage.listFiles()) {
                System.out.println("-- the log server stored " + stored.getName() + " (" + stored.length() + " bytes)");
            }
        } finally {
            // Both are stopped even when the wait fails, so the queue's threads and the server do
            // not outlive this job.
            queue.stop();
            server.stop();
        }
    }

    /**
     * Jobs 3 and 4: a sibling app signs in through SSOBroadcastManager and this app follows it with
     * SSOAuthManager. The host's part: both packages share this uid.
     */
    private void shareSignIn() throws Exception {
        String siblingPackage = "com.ixravio.sibling";
        // Builds the sibling's files dir by replacing this app's package name in its files dir
        // path with siblingPackage.
        File siblingFiles = new File(app.getFilesDir().getAbsolutePath().replace(app.getPackageName(), siblingPackage));
        siblingFiles.mkdirs();
        // The wrapper differs from the app only in getFilesDir. Code that asks the sibling context
        // for its files dir, as SSOFileUtils.getLocalAppFile does, therefore resolves inside
        // siblingFiles.
        Context sibling = new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                return siblingFiles;
            }
        };
        // Lists both packages under this process's uid in the shadow package manager, the shared
        // uid the Jobs 3 and 4 comment describes.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName(), siblingPackage);

        System.out.println("== Jobs 3 and 4: this app follows the sibling's sign-in");
        SSOAuthManager manager = new SSOAuthManager(app);
        // A null auth prints "none"; SSOUpdate uses null for a sibling with no sign-in.
        manager.registerForSSOUpdates(auth -> System.out.println("-- sibling user: "
                + (auth == null ? "none" : auth.getUserName() + " (tenant " + auth.getTenantId() + ")")));
        SSOBroadcastManager.logIn(sibling, new SSOAuth("contact-1", "tenant-1", "nurse1", "3.29.0", "NURSE1"));
        // Idles the main looper for half a second, about 25 passes of 20 ms, so that what logIn
        // posts is delivered before sso.json is read.
        idleFor(500);
        System.out.println("-- sso.json written by the sibling: "
                + FileUtils.readFileToString(new File(siblingFiles, "sso.json"), StandardCharsets.UTF_8));
        SSOBroadcastManager.logOut(sibling);
        idleFor(500);
        // Unregistering after the second idle lets the logout update reach the listener first.
        manager.unRegisterForSSOUpdates();
    }

    /** Jobs 6 to 10: the messenger reads push, websocket and alert messages and describes this device. */
    private void readMessages() throws Exception {
        Moshi moshi = new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build();
        // The push has priority 7 and asks for the "alarm" sound, which CustomTones lists under
        // PRIORITY_MESSAGE_TONES as RingtoneManager.TYPE_ALARM.
        FCMNotificationMessage push = moshi.adapter(FCMNotificationMessage.class).fromJson(
                "{\"header\":{\"id\":\"m-1\",\"priority\":7,\"to\":[\"nurse2\"]},\"payload\":{\"conversationId\":\"c-1\","
                        + "\"fromParticipantId\":\"nurse1\",\"fromParticipantName\":\"Ann\","
                        + "\"presentationOptions\":[{\"key\":\"sound\",\"value\":\"alarm\"}]}}");
        ConnectMessage fromPush = ConnectMessage.messageFromFCM(push);
        // Printing the URGENT fields' sound after the conversion shows the value that
        // ConnectMessageManager holds for that priority at that point.
        System.out.println("== Job 6: " + fromPush + "; urgent sound "
                + ConnectMessageManager.getInstance().getNotificationFields(MessagePriority.URGENT).getSound());
        // A websocket message carries its fields as JSON metadata next to its id, here with
        // priority 5.
        JsonObject metaData = JsonParser.parseString("{\"conversationId\":\"c-2\",\"fromParticipantId\":\"nurse3\","
                + "\"priority\":5}").getAsJsonObject();
        System.out.println("== Job 7: " + ConnectMessage.messageFromWebsocket(new JSMessage("m-2", metaData)));
        // Writing leaves the Parcel's position at the end, so it is rewound to 0 before
        // createFromParcel reads it back.
        Parcel parcel = Parcel.obtain();
        fromPush.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        System.out.println("== Job 8: from a Parcel: " + ConnectMessage.CREATOR.createFromParcel(parcel));
        // recycle returns the Parcel to the pool, and it must not be used after this call.
        parcel.recycle();
        AlertWebsocketNotificationData alert = moshi.adapter(AlertWebsocketNotificationData.class).fromJson(
                "{\"alertId\":\"a-1\",\"eventType\":\"CODE_BLUE\",\"lifecycleStatus\":\"FINAL\","
                        + "\"choices\":[{\"id\":\"ack\",\"display\":\"Acknowledge\",\"actions\":[\"ACCEPT\"]}],"
                        + "\"presentationOptions\":[{\"key\":\"priority\",\"value\":\"CRITICAL\"}]}");
        // The alert's first presentation option holds "CRITICAL", which getPriority converts;
        // getStatus converts the lifecycle status "FINAL".
        System.out.println("== Job 9: " + alert + "; priority "
                + AlertPriority.Companion.getPriority(alert.getPresentationOptions().get(0).getValue())
                + ", status " + AlertLifecycleStatus.Companion.getStatus(alert.getLifecycleStatus()));
        // Makes reads of ANDROID_ID, such as ConnectMessengerUtils.getUniqueDeviceId, return this
        // value instead of an empty string.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-android-id");
        System.out.println("== Job 10: " + moshi.adapter(PlatformInfo.class).toJson(new PlatformInfo("push-token", true)));
    }

    /** Job 5: the login code waits for the push token. The host's part: Play services report SUCCESS. */
    private void handTokenToLogin() throws Exception {
        // The shadow is taken from the GoogleApiAvailability singleton itself, so availability
        // checks made through getInstance see SUCCESS.
        ShadowGoogleApiAvailability playServices = Shadow.extract(GoogleApiAvailability.getInstance());
        playServices.setIsGooglePlayServicesAvailable(ConnectionResult.SUCCESS);
        FCMLoginHelper helper = FCMLoginHelper.getInstance();
        boolean waiting = helper.initializeFCM(app, false);
        // The future is obtained before setTokenFuture runs, so the output shows whether an
        // earlier holder receives the token. get waits up to 5 seconds and throws TimeoutException
        // after that.
        ListenableFuture<String> forLogin = helper.getTokenFuture();
        helper.setTokenFuture(app, "example-push-token");
        System.out.println("== Job 5: initializeFCM waits for a token: " + waiting + "; login got "
                + forLogin.get(5, TimeUnit.SECONDS));
    }

    /**
     * Pumps the main looper every 20 ms for the given time; idleFor(500) makes about 25 passes.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A file that cannot be read, for example one removed between listing and reading, counts as
     * not containing the text, so polling goes on.
     */
    private static boolean contains(File file, String text) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains(text);
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
