package com.ixravio.careaware.connect.messenger.model

import android.media.RingtoneManager

/**
 * The tones a message may ask for through its "sound" presentation option, by priority. Each maps
 * the tone identifier to the [RingtoneManager] type that [NotificationFields.sound] holds.
 */
enum class CustomTones(val customTones: Map<String, Int>) {
    NORMAL_MESSAGE_TONES(mapOf(
        "notification" to RingtoneManager.TYPE_NOTIFICATION,
        "ringtone" to RingtoneManager.TYPE_RINGTONE
    )),
    PRIORITY_MESSAGE_TONES(mapOf(
        "alarm" to RingtoneManager.TYPE_ALARM,
        "all" to RingtoneManager.TYPE_ALL
    ))
}
