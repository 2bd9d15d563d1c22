package com.ixravio.careaware.connect.messenger.utils

import android.provider.Settings
import com.ixravio.careaware.connect.common.model.DeviceAlias
import com.ixravio.careaware.connect.messenger.model.PresenceProfile
import com.ixravio.ion.security.IonApplication

/**
 * Describes this device for registration, reading it through the running [IonApplication].
 */
object ConnectMessengerUtils {

    private const val ANDROID_ID_ISSUER = "Android"
    private const val ANDROID_ID_TYPE = "ANDROID_ID"

    fun getPresenceProfile(): PresenceProfile = PresenceProfile.AVAILABLE

    /**
     * @return the device's Android ID, or an empty string when the device has none.
     */
    fun getUniqueDeviceId(): String =
        Settings.Secure.getString(IonApplication.getInstance().contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /**
     * @return the identifiers this device has, each as a [DeviceAlias].
     */
    fun getKnownDeviceAliases(): Set<DeviceAlias> {
        val androidId = getUniqueDeviceId()
        return if (androidId.isEmpty()) emptySet() else setOf(DeviceAlias(androidId, ANDROID_ID_ISSUER, ANDROID_ID_TYPE))
    }
}
