/*
 * Robolectric tests for single sign-on between two apps that share one uid. SSOBroadcastManager
 * writes sso.json and broadcasts, and SSOAuthManager follows the sibling's copy of that file.
 * setUp builds a sibling context whose files directory sits beside the app's own, so the sibling's
 * log-ins land where the manager reads them. Updates arrive from callbacks, so awaitUpdates drives
 * the main looper and waits before asserting an exact count.
 */
package com.ixravio.careaware.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.os.Process;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixravio.careaware.sso.broadcast.SSOBroadcastManager;
import com.ixravio.careaware.sso.common.SSOAuth;
import com.ixravio.careaware.sso.receive.SSOAuthManager;
import com.ixravio.careaware.sso.receive.SSOFileObserver;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSOTest {

    static final String SIBLING = "com.ixravio.sibling";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because awaitUpdates reads it while the registered callback adds to it; a null
     * entry means no sign-in.
     */
    private final List<SSOAuth> updates = Collections.synchronizedList(new ArrayList<>());
    private File siblingDir;
    private Context sibling;

    /** The host's part: both apps share this uid. */
    @Before
    public void setUp() {
        // Swaps the package name in the app's files path for the sibling's, giving the sibling's
        // files path; mkdirs must create it, so it cannot exist beforehand.
        siblingDir = new File(app.getFilesDir().getAbsolutePath().replace(app.getPackageName(), SIBLING));
        assertTrue(siblingDir.mkdirs());
        // Only getFilesDir is overridden, so SSOBroadcastManager called with this context writes
        // sso.json into siblingDir.
        sibling = new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                return siblingDir;
            }
        };
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName(), SIBLING);
    }

    /**
     * Fixes contact and tenant so tests vary only the user name and the two fields equality
     * ignores.
     */
    static SSOAuth auth(String user, String appVersion, String millenniumUsername) {
        return new SSOAuth("contact-1", "tenant-1", user, appVersion, millenniumUsername);
    }

    /**
     * Polls for up to ten seconds, idling the main looper so posted callbacks run. The final 200
     * ms wait and idle let any extra update land, so the exact-count assertion also proves nothing
     * more arrived.
     */
    void awaitUpdates(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (updates.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(updates.toString(), count, updates.size());
    }

    @Test
    public void logInWritesTheFileAndBroadcastsAndLogOutDeletesIt() throws Exception {
        File file = new File(app.getFilesDir(), "sso.json");
        SSOBroadcastManager.logIn(app, auth("old", "1", "m"));
        SSOBroadcastManager.logIn(app, auth("José", "3.29", "JOSE_M"));

        JsonObject json = JsonParser.parseString(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("contact-1", json.get("contactId").getAsString());
        assertEquals("tenant-1", json.get("tenantId").getAsString());
        assertEquals("José", json.get("userName").getAsString());
        assertEquals("3.29", json.get("appVersion").getAsString());
        assertEquals("JOSE_M", json.get("millenniumUsername").getAsString());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals(SSOBroadcastManager.SSO_LOGIN_ACTION, sent.get(1).getAction());

        SSOBroadcastManager.logOut(app);
        assertFalse(file.exists());
        SSOBroadcastManager.logOut(app);
        // Neither log-out added a broadcast: the count stays at the two log-ins, and the second
        // log-out is only logged as ignored.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        assertTrue(ShadowLog.getLogsForTag("SSOBroadcastManager").stream()
                .anyMatch(item -> item.msg.startsWith("Ignoring log out request because no file exists")));
    }

    @Test
    public void followsTheSiblingsSignInUntilUnregistered() throws Exception {
        SSOAuthManager manager = new SSOAuthManager(app);
        manager.registerForSSOUpdates(updates::add);
        awaitUpdates(1);
        // With no sso.json in the sibling's directory, registering reports null at once.
        assertNull(updates.get(0));

        SSOBroadcastManager.logIn(sibling, auth("nurse1", "1", "m1"));
        awaitUpdates(2);
        assertEquals("nurse1", updates.get(1).getUserName());

        SSOBroadcastManager.logIn(sibling, auth("nurse1", "2", "m2"));
        // Same user with a new version and username equals the last auth, so no update follows and
        // the count stays 2.
        awaitUpdates(2);

        SSOBroadcastManager.logIn(sibling, auth("doctor7", "2", "m2"));
        awaitUpdates(3);
        assertEquals("doctor7", updates.get(2).getUserName());

        SSOBroadcastManager.logOut(sibling);
        awaitUpdates(4);
        assertNull(updates.get(3));

        manager.unRegisterForSSOUpdates();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        SSOBroadcastManager.logIn(sibling, auth("nurse2", "1", "m"));
        // After unregistering, no receiver remains and a further sign-in must not add a fifth
        // update.
        awaitUpdates(4);
    }

    @Test
    public void packageChangesMakeItRescan() throws Exception {
        File file = new File(siblingDir, "sso.json");
        FileUtils.writeStringToFile(file, "{\"contactId\":\"c\",\"tenantId\":\"t\",\"userName\":\"u\"}", StandardCharsets.UTF_8);
        SSOAuthManager manager = new SSOAuthManager(app);
        manager.registerForSSOUpdates(updates::add);
        awaitUpdates(1);
        assertEquals("u", updates.get(0).getUserName());

        String[] actions = {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED};
        for (int i = 0; i < actions.length; i++) {
            // Writing over the file raises no event the observer watches for.
            FileUtils.writeStringToFile(file, "{\"contactId\":\"c\",\"tenantId\":\"t\",\"userName\":\"v" + i + "\"}",
                    StandardCharsets.UTF_8);
            // The count is unchanged after the overwrite: one for i = 0, two for i = 1.
            awaitUpdates(1 + i);
            // A package-added or package-removed broadcast naming the sibling makes the manager
            // reread the file, so the update carries v0, then v1.
            app.sendBroadcast(new Intent(actions[i], Uri.parse("package:" + SIBLING)));
            awaitUpdates(2 + i);
            assertEquals("v" + i, updates.get(1 + i).getUserName());
        }
        // A file the sibling is still writing reads as no sign-in.
        FileUtils.writeStringToFile(file, "{\"contactId\":\"c\",\"tenantId\":", StandardCharsets.UTF_8);
        // Called directly, rescan reads the truncated JSON and delivers null as the fourth update.
        manager.rescan();
        awaitUpdates(4);
        assertNull(updates.get(3));
        manager.unRegisterForSSOUpdates();
    }

    @Test
    public void authEqualityIgnoresAppVersionAndMillenniumUsername() {
        // Equality and hashCode use only contactId, tenantId and userName; changing any of those
        // three breaks equality, and comparing with null gives false.
        assertEquals(auth("u", "1", "a"), auth("u", "2", "b"));
        assertEquals(auth("u", "1", "a").hashCode(), auth("u", "2", "b").hashCode());
        assertNotEquals(auth("u", "1", "a"), auth("w", "1", "a"));
        assertNotEquals(auth("u", "1", "a"), new SSOAuth("contact-2", "tenant-1", "u", "1", "a"));
        assertNotEquals(auth("u", "1", "a"), new SSOAuth("contact-1", "tenant-2", "u", "1", "a"));
        assertNotEquals(auth("u", "1", "a"), null);
    }

    @Test
    public void observerReportsOnlyTheSsoFile() {
        int[] calls = {0};
        SSOFileObserver observer = new SSOFileObserver(siblingDir.getAbsolutePath() + "/", () -> calls[0]++);
        // Events for another file name or with a null path do not reach the callback; a
        // CLOSE_WRITE on sso.json reaches it once.
        observer.onEvent(FileObserver.CREATE, "other.json");
        observer.onEvent(FileObserver.DELETE, null);
        assertEquals(0, calls[0]);
        observer.onEvent(FileObserver.CLOSE_WRITE, "sso.json");
        assertEquals(1, calls[0]);
    }
}
