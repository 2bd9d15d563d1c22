package com.ixravio.careaware.connect.messenger.model

import android.os.Build
import com.ixravio.careaware.connect.common.model.DeviceAlias
import com.ixravio.careaware.connect.messenger.utils.ConnectMessengerUtils
import com.squareup.moshi.JsonClass
import java.util.Locale

/**
 * Class that harnesses and stores phone/app specific info.
 */
@JsonClass(generateAdapter = true)
data class PlatformInfo @JvmOverloads constructor(
    val pushToken: String?,
    val camCapture: Boolean,
    val presenceProfile: PresenceProfile = ConnectMessengerUtils.getPresenceProfile(),
    val model: String = Build.MODEL.uppercase(Locale.getDefault()),
    val vendor: String = Build.MANUFACTURER.uppercase(Locale.getDefault()),
    val pushTokenType: String? = if (pushToken?.isNotEmpty() == true) "GCM" else null,
    val appID: String = "com.careawareconnect.android.messaging",
    val appVersion: String = "3.29.0",
    val deviceID: String = ConnectMessengerUtils.getUniqueDeviceId(),
    val deviceAliases: Set<DeviceAlias> = ConnectMessengerUtils.getKnownDeviceAliases(),
    val messageReminders: Boolean = true,
    val dictationEnabled: Boolean = true,
    val supportsHyperlinks: Boolean = true,
    val imageFileSelect: Boolean = true,
    val normalMessageTones: Set<String> = CustomTones.NORMAL_MESSAGE_TONES.customTones.keys,
    val priorityMessageTones: Set<String> = CustomTones.PRIORITY_MESSAGE_TONES.customTones.keys
)
