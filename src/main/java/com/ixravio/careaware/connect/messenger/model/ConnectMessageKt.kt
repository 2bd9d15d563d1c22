/*
 * Finds the first "sound" presentation option and looks up which CustomTones entry maps that
 * identifier to a tone value. It then stores that tone as the sound in the notification fields
 * that ConnectMessageManager holds for the given priority. With no match it only logs and leaves
 * the current sound unchanged.
 */
@file:JvmName("ConnectMessageKt")

package com.ixravio.careaware.connect.messenger.model

import com.ixravio.careaware.connect.messenger.utils.ConnectMessageManager
import com.ixravio.ion.log.Logger

internal fun setCustomSoundByIdentifier(priority: MessagePriority, presentationOptions: List<PresentationOptions>?) {
    var toneIdentifier :String? =null

    if (presentationOptions != null) {
        toneIdentifier = presentationOptions.firstOrNull { presentationOption -> presentationOption.key == "sound" }?.value
    }

    var customTones: CustomTones? = null

    // The first CustomTones entry whose map contains the identifier wins, so the same identifier
    // in a later entry is never used.
    for (tone in CustomTones.values()) {
        if (tone.customTones.containsKey(toneIdentifier)) {
            customTones = tone
            break
        }
    }

    var tone : Int?=null
    if(customTones!=null) {
        tone = customTones.customTones[toneIdentifier]
    }

    if (tone != null) {
        ConnectMessageManager.getInstance().getNotificationFields(priority).sound = tone
    }else{
        Logger.i("ConnectMessage", "The requested tone does not exist in the list of supported custom tones. Therefore not changing the currently set tone.");
    }
}
