/*
 * Models an incoming messenger message (message id, conversation id, sending participant,
 * priority) and builds it from either a push-notification payload or a websocket message's
 * metadata. Both factory paths read the raw fields and map the numeric priority through
 * MessagePriority.getPriority. They then apply any requested custom sound for that priority and
 * return null when the message id, conversation id or sender id is null or empty. Instances are
 * parcelable, and writeToParcel and Creator.createFromParcel must keep the same field order.
 */
package com.ixravio.careaware.connect.messenger.model

import android.os.Parcel
import android.os.Parcelable
import com.ixravio.careaware.connect.messenger.notification.FCMNotificationMessage
import com.ixravio.ion.webview.JSMessage
import com.google.gson.Gson
import java.util.Objects
import kotlin.jvm.JvmField

/**
 * The constructor is private, so other code builds instances through the companion invoke, which
 * requires non-null ids, or through the two factory methods.
 */
class ConnectMessage private constructor(val messageId: String?, val conversationId: String?, val participant: Participant,
                     val priority: MessagePriority) : Parcelable {
    override fun toString(): String {
        return "ConnectMessage(" +
                "messageId='$messageId', conversationId='$conversationId', participant='$participant', priority='$priority')"
    }

    /**
     * Compares all four fields and requires the exact same class; hashCode hashes the same four
     * fields, so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) { return true }
        if (javaClass != other?.javaClass) { return false }

        other as ConnectMessage

        if (messageId != other.messageId || conversationId != other.conversationId
                || participant != other.participant || priority != other.priority) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(messageId, conversationId, participant, priority)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match Creator.createFromParcel: message id, conversation id, the
     * participant's own parcel fields, then the priority's enum name.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeString(messageId)
            writeString(conversationId)
            participant.writeToParcel(dest, flags)
            writeString(priority.name)
        }
    }

    class Creator : Parcelable.Creator<ConnectMessage> {
        override fun createFromParcel(parcel: Parcel): ConnectMessage {
            // Reads back in writeToParcel order; the priority is restored with valueOf on the
            // written name, so a missing name or an unknown name throws instead of falling back to
            // NORMAL.
            return ConnectMessage(parcel.readString(), parcel.readString(), Participant.CREATOR.createFromParcel(parcel),
                MessagePriority.valueOf(parcel.readString()!!))
        }

        override fun newArray(size: Int): Array<ConnectMessage?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConnectMessage> = Creator()

        /**
         * Lets callers write ConnectMessage(...) with non-null ids even though the primary
         * constructor is private.
         */
        operator fun invoke(messageId: String, conversationId: String, participant: Participant,
                            priority: MessagePriority): ConnectMessage {
            return ConnectMessage(messageId, conversationId, participant, priority)
        }

        @JvmStatic fun messageFromFCM(fcmMessageData: FCMNotificationMessage): ConnectMessage? {
            val messageId = fcmMessageData.header.id
            val conversationId = fcmMessageData.payload.conversationId
            val participantUserName = fcmMessageData.payload.fromParticipantId
            val participantDisplayName = fcmMessageData.payload.fromParticipantName
            val priority = MessagePriority.getPriority(fcmMessageData.header.priority)
            // This runs before the validation below, so the sound for this priority is changed
            // even when the message is then rejected with null.
            setCustomSoundByIdentifier(priority, fcmMessageData.payload.presentationOptions)

            if (messageId.isNullOrEmpty() || conversationId.isNullOrEmpty() || participantUserName.isNullOrEmpty()) {
                return null
            }
            // A blank display name is stored as null, so a name of only spaces reaches Participant
            // as null.
            val name = if (participantDisplayName.isNullOrBlank()) null else participantDisplayName
            // A missing recipient list becomes an empty list; the websocket path below passes no
            // list to Participant at all.
            val to = fcmMessageData.header.to ?: listOf()

            return ConnectMessage(messageId, conversationId, Participant(participantUserName, name, to), priority)
        }

        @JvmStatic fun messageFromWebsocket(jsMessage: JSMessage): ConnectMessage? {
            val metaData = jsMessage.metaData

            // Metadata without its own messageId gets the outer message's id, so a message whose
            // id is only on the JSMessage still passes the check below.
            if (!metaData.has("messageId")) {
                metaData.addProperty("messageId", jsMessage.messageId)
            }

            // Gson maps the metadata properties by name onto the data class, and properties that
            // are absent end up null.
            val wsNotification = Gson().fromJson(metaData, ConnectMessageWebsocketNotification::class.java)

            val messageId = wsNotification.messageId
            val conversationId = wsNotification.conversationId
            val participantUserName = wsNotification.fromParticipantId
            val participantDisplayName = wsNotification.fromParticipantName
            // A missing or unrecognised priority, for example 3, falls back to NORMAL.
            val priority = MessagePriority.getPriority(wsNotification.priority)
            setCustomSoundByIdentifier(priority, wsNotification.presentationOptions)

            if (messageId.isNullOrEmpty() || conversationId.isNullOrEmpty() || participantUserName.isNullOrEmpty()) {
                return null
            }
            val name = if (participantDisplayName.isNullOrBlank()) null else participantDisplayName
            return ConnectMessage(messageId, conversationId, Participant(participantUserName, name), priority)
        }
    }
}
