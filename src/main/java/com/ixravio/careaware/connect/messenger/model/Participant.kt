package com.ixravio.careaware.connect.messenger.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A message participant consisting of a sender and a receiver
 *
 * @see Parcelable
 *
 * @param fromParticipantId  the sender
 * @param fromParticipantName the displayName of the sender
 * @param to     the receiver(s)
 */
data class Participant (
        val fromParticipantId: String,
        val fromParticipantName: String?,
        val to: List<String> = emptyList()
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Write order must match the read order in createFromParcel, or values land in the wrong
        // fields.
        parcel.writeString(fromParticipantId)
        // Name may be null, and readString gives null back.
        parcel.writeString(fromParticipantName)
        parcel.writeStringList(to)
    }

    /**
     * Named CREATOR so Android can find this creator when rebuilding a Participant from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Participant> {
        /**
         * Creates and initializes each participant.
         */
        override fun createFromParcel(parcel: Parcel): Participant = Participant(parcel.readString()!!,
                parcel.readString(), parcel.createStringArrayList()!!)

        /**
         * Creates a new array of the Parcelable class.
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry initialized to null.
         */
        override fun newArray(size: Int): Array<Participant?> {
            return arrayOfNulls(size)
        }
    }
}
