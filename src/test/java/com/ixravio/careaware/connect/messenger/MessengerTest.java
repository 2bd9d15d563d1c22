/*
 * Checks how messenger models are built and how notification sounds follow presentation options.
 * Messages are read from push and websocket JSON, survive Parcel round trips, and alert and
 * registration JSON go through Moshi. fcm writes test JSON with apostrophes, fromFcm parses it
 * with the FCMNotificationMessage adapter and passes it to messageFromFCM. sound reads a
 * priority's current sound from ConnectMessageManager's singleton. Because that singleton holds
 * the sounds, a tone applied by one parse is still there for later reads in the same test.
 */
package com.ixravio.careaware.connect.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixravio.careaware.connect.common.model.DeviceAlias;
import com.ixravio.careaware.connect.messenger.model.AlertLifecycleStatus;
import com.ixravio.careaware.connect.messenger.model.AlertPriority;
import com.ixravio.careaware.connect.messenger.model.AlertResponseOption;
import com.ixravio.careaware.connect.messenger.model.AlertWebsocketNotificationData;
import com.ixravio.careaware.connect.messenger.model.AlertWebsocketNotificationDataJsonAdapter;
import com.ixravio.careaware.connect.messenger.model.ConnectMessageWebsocketNotification;
import com.ixravio.careaware.connect.messenger.model.ConnectMessage;
import com.ixravio.careaware.connect.messenger.model.MessagePriority;
import com.ixravio.careaware.connect.messenger.model.Participant;
import com.ixravio.careaware.connect.messenger.model.PlatformInfo;
import com.ixravio.careaware.connect.messenger.notification.FCMNotificationMessage;
import com.ixravio.careaware.connect.messenger.notification.FCMNotificationMessageJsonAdapter;
import com.ixravio.careaware.connect.messenger.notification.MessagePresentationOption;
import com.ixravio.careaware.connect.messenger.utils.ConnectMessageManager;
import com.ixravio.ion.webview.JSMessage;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    /**
     * Kotlin reflection support lets Moshi read Kotlin classes that have no generated adapter.
     */
    private final Moshi moshi = new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build();

    static String fcm(String header, String payload) {
        // Every apostrophe becomes a double quote, so test payloads cannot contain a literal
        // apostrophe.
        return ("{'header':{" + header + "},'payload':{" + payload + "}}").replace('\'', '"');
    }

    ConnectMessage fromFcm(String header, String payload) throws IOException {
        // Yields null when required fields are missing, as
        // messagesNeedTheirIdsAndTakeKnownPriorities shows.
        return ConnectMessage.messageFromFCM(moshi.adapter(FCMNotificationMessage.class).fromJson(fcm(header, payload)));
    }

    static int sound(MessagePriority priority) {
        return ConnectMessageManager.getInstance().getNotificationFields(priority).getSound();
    }

    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        // Writes the value, rewinds to position 0 so reading starts at the data and not at its
        // end, rebuilds a copy, then recycles the parcel.
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void readsAPushNotificationIntoAMessage() throws IOException {
        // Priority 7 reads as URGENT, and the alarm option sets URGENT's sound to TYPE_ALARM; the
        // unknown payload key extra is ignored.
        ConnectMessage message = fromFcm("'id':'m-1','priority':7,'to':['u2','u3']",
                "'conversationId':'c-1','fromParticipantId':'u1','fromParticipantName':'Ann',"
                        + "'presentationOptions':[{'key':'sound','value':'alarm'}],'extra':1");

        assertEquals("m-1", message.getMessageId());
        assertEquals("c-1", message.getConversationId());
        // Sender id and name come from the payload, recipients from the header's to list.
        assertEquals(new Participant("u1", "Ann", List.of("u2", "u3")), message.getParticipant());
        assertEquals(MessagePriority.URGENT, message.getPriority());
        assertEquals(RingtoneManager.TYPE_ALARM, sound(MessagePriority.URGENT));
    }

    @Test
    public void readsAWebsocketMessageIntoAMessage() throws IOException {
        // The sender name is blanks; the message is expected to hold null for it and an empty
        // recipient list, since none is given.
        JsonObject metaData = JsonParser.parseString("{'conversationId':'c-2','fromParticipantId':'u4',"
                + "'fromParticipantName':'  ','priority':5,'presentationOptions':[{'key':'sound','value':'ringtone'}]}")
                .getAsJsonObject();

        // With no messageId in the metadata, the JSMessage's id is used; once one is added, the
        // metadata's value wins.
        ConnectMessage message = ConnectMessage.messageFromWebsocket(new JSMessage("m-2", metaData));

        assertEquals("m-2", message.getMessageId());
        assertEquals("c-2", message.getConversationId());
        assertEquals(new Participant("u4", null, List.of()), message.getParticipant());
        assertEquals(MessagePriority.NORMAL, message.getPriority());
        assertEquals(RingtoneManager.TYPE_RINGTONE, sound(MessagePriority.NORMAL));
        // The raw notification keeps the blank name as given; only the message clears it.
        ConnectMessageWebsocketNotification read = moshi.adapter(ConnectMessageWebsocketNotification.class)
                .fromJson(metaData.toString());
        assertEquals(new ConnectMessageWebsocketNotification("m-2", "c-2", "u4", "  ", 5,
                List.of(new MessagePresentationOption("sound", "ringtone"))), read);
        // A missing messageId reads as null instead of failing.
        assertNull(moshi.adapter(ConnectMessageWebsocketNotification.class).fromJson("{\"priority\":7}").getMessageId());
        metaData.addProperty("messageId", "m-3");
        assertEquals("m-3", ConnectMessage.messageFromWebsocket(new JSMessage("m-2", metaData)).getMessageId());
    }

    @Test
    public void messagesComeBackEqualFromAParcel() throws IOException {
        // No sender name and no recipients; equals and hashCode must still match after the parcel.
        ConnectMessage message = fromFcm("'id':'m-1','priority':5", "'conversationId':'c-1','fromParticipantId':'u1'");
        ConnectMessage copy = roundTrip(message, ConnectMessage.CREATOR);
        assertEquals(message, copy);
        assertEquals(message.hashCode(), copy.hashCode());
        Participant participant = new Participant("u1", null, List.of("a", "b"));
        assertEquals(participant, roundTrip(participant, Participant.CREATOR));
        AlertResponseOption option = new AlertResponseOption("ack", "Acknowledge", List.of("ACCEPT", "CLOSE"));
        assertEquals(option, roundTrip(option, AlertResponseOption.CREATOR));
    }

    @Test
    public void readsAnAlertNotification() throws IOException {
        // Carries an unknown nested object that the adapter must skip.
        AlertWebsocketNotificationData alert = moshi.adapter(AlertWebsocketNotificationData.class).fromJson(
                ("{'alertId':'a-1','eventType':'CODE','locationName':'4W','timestamp':1734440000123,'sourceData':'s',"
                        + "'from':'system','to':['u1'],'correlationId':'r-1','unknown':{'x':[1]},"
                        + "'choices':[{'id':'ack','display':'Acknowledge','actions':['ACCEPT']}],"
                        + "'presentationOptions':[{'key':'priority','value':'CRITICAL'}],'collapseId':'k','lifecycleStatus':'FINAL'}")
                        .replace('\'', '"'));

        assertEquals(new AlertWebsocketNotificationData("a-1", "CODE", "4W", 1734440000123L, "s", "system", List.of("u1"), "r-1",
                List.of(new AlertResponseOption("ack", "Acknowledge", List.of("ACCEPT"))),
                List.of(new MessagePresentationOption("priority", "CRITICAL")), "k", "FINAL"), alert);
        // The bare value CRITICAL maps to CRITICAL, and FINAL to FINAL.
        assertEquals(AlertPriority.CRITICAL, AlertPriority.Companion.getPriority(alert.getPresentationOptions().get(0).getValue()));
        assertEquals(AlertLifecycleStatus.FINAL, AlertLifecycleStatus.Companion.getStatus(alert.getLifecycleStatus()));
    }

    @Test
    public void describesThisDeviceForRegistration() throws IOException {
        // Fixing ANDROID_ID makes deviceID and the single device alias predictable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        JsonObject json = JsonParser.parseString(moshi.adapter(PlatformInfo.class).toJson(new PlatformInfo("token-1", true)))
                .getAsJsonObject();

        assertEquals("token-1", json.get("pushToken").getAsString());
        assertEquals("GCM", json.get("pushTokenType").getAsString());
        assertTrue(json.get("camCapture").getAsBoolean());
        // Model and vendor are expected upper-cased in the default locale.
        assertEquals(Build.MODEL.toUpperCase(Locale.getDefault()), json.get("model").getAsString());
        assertEquals(Build.MANUFACTURER.toUpperCase(Locale.getDefault()), json.get("vendor").getAsString());
        assertEquals("a1b2c3", json.get("deviceID").getAsString());
        assertEquals(JsonParser.parseString("[{'value':'a1b2c3','issuer':'Android','type':'ANDROID_ID'}]"), json.get("deviceAliases"));
        assertEquals("AVAILABLE", json.get("presenceProfile").getAsString());
        assertEquals(JsonParser.parseString("['notification','ringtone']"), json.get("normalMessageTones"));
        assertEquals(JsonParser.parseString("['alarm','all']"), json.get("priorityMessageTones"));
        // With an empty push token the pushTokenType key is left out.
        assertFalse(JsonParser.parseString(moshi.adapter(PlatformInfo.class).toJson(new PlatformInfo("", false)))
                .getAsJsonObject().has("pushTokenType"));
    }

    @Test
    public void messagesNeedTheirIdsAndTakeKnownPriorities() throws IOException {
        String payload = "'conversationId':'c','fromParticipantId':'u'";
        // Rejected with null: no header id, an empty conversationId, no fromParticipantId, or a
        // websocket message with no id anywhere.
        assertNull(fromFcm("'priority':5", payload));
        assertNull(fromFcm("'id':'m'", "'conversationId':'','fromParticipantId':'u'"));
        assertNull(fromFcm("'id':'m'", "'conversationId':'c'"));
        assertNull(ConnectMessage.messageFromWebsocket(new JSMessage(null, JsonParser.parseString("{'conversationId':'c',"
                + "'fromParticipantId':'u'}").getAsJsonObject())));
        // Priority 6 and a missing priority both fall back to NORMAL.
        assertEquals(MessagePriority.NORMAL, fromFcm("'id':'m','priority':6", payload).getPriority());
        assertEquals(MessagePriority.NORMAL, fromFcm("'id':'m'", payload).getPriority());
        assertEquals(List.of(), fromFcm("'id':'m'", payload).getParticipant().getTo());
        // An empty sender name becomes null, as a blank one does.
        assertNull(fromFcm("'id':'m'", payload + ",'fromParticipantName':''").getParticipant().getFromParticipantName());
    }

    @Test
    public void onlyAKnownToneChangesThatPrioritysSound() throws IOException {
        String payload = "'conversationId':'c','fromParticipantId':'u','presentationOptions':[{'key':'sound','value':'%s'}]";
        // Priority 5 with notification sets NORMAL's sound, and priority 7 with all sets URGENT's.
        fromFcm("'id':'m','priority':5", String.format(payload, "notification"));
        fromFcm("'id':'m','priority':7", String.format(payload, "all"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, sound(MessagePriority.NORMAL));

        // After these three parses, whose only known tone is alarm, NORMAL is expected to end on
        // TYPE_ALARM; none of them uses priority 7, so URGENT keeps TYPE_ALL.
        fromFcm("'id':'m','priority':5", String.format(payload, "no-such-tone"));
        fromFcm("'id':'m','priority':5", "'conversationId':'c','fromParticipantId':'u','presentationOptions':[{'key':'x','value':'alarm'}]");
        assertNull(fromFcm("'priority':5", String.format(payload, "alarm")));

        assertEquals(RingtoneManager.TYPE_ALARM, sound(MessagePriority.NORMAL));
        assertEquals(RingtoneManager.TYPE_ALL, sound(MessagePriority.URGENT));
    }

    @Test
    public void alertStringsMapWithFallbacks() {
        // The full prefixed string maps to CRITICAL too; lower-case critical and null fall back to
        // NORMAL, and status falls back to INITIAL the same way.
        assertEquals(AlertPriority.CRITICAL, AlertPriority.Companion.getPriority("com.ixravio.ion.jsMessage.CRITICAL_ALERT"));
        assertEquals(AlertPriority.NORMAL, AlertPriority.Companion.getPriority("critical"));
        assertEquals(AlertPriority.NORMAL, AlertPriority.Companion.getPriority(null));
        assertEquals(AlertLifecycleStatus.INITIAL, AlertLifecycleStatus.Companion.getStatus("final"));
        assertEquals(AlertLifecycleStatus.INITIAL, AlertLifecycleStatus.Companion.getStatus(null));
    }

    @Test
    public void adaptersRejectMissingOrNullRequiredValues() throws IOException {
        // Missing or null header or payload, an option without key, and an option with a null
        // value must each throw JsonDataException.
        String[] bad = {
                "{'payload':{}}", "{'header':null,'payload':{}}", "{'header':{},'payload':null}", "{'header':{}}",
                fcm("", "'presentationOptions':[{'value':'v'}]"), fcm("", "'presentationOptions':[{'key':'k','value':null}]")};
        for (String json : bad) {
            assertThrows(json, JsonDataException.class,
                    () -> moshi.adapter(FCMNotificationMessage.class).fromJson(json.replace('\'', '"')));
        }
        // DeviceAlias needs a type and a non-null issuer; an unknown field such as x is ignored.
        for (String json : new String[]{"{'value':'v','issuer':'i'}", "{'value':'v','issuer':null,'type':'t'}"}) {
            assertThrows(json, JsonDataException.class, () -> moshi.adapter(DeviceAlias.class).fromJson(json.replace('\'', '"')));
        }
        // The generated adapters throw rather than write null.
        assertThrows(NullPointerException.class, () -> new FCMNotificationMessageJsonAdapter(moshi).toJson(null));
        assertThrows(NullPointerException.class, () -> new AlertWebsocketNotificationDataJsonAdapter(moshi).toJson(null));
        assertNotNull(moshi.adapter(DeviceAlias.class).fromJson("{\"value\":\"v\",\"issuer\":\"i\",\"type\":\"t\",\"x\":0}"));
    }
}
