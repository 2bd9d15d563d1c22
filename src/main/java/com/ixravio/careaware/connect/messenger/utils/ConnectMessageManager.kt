/*
 * Keeps one settings record per message priority in a single, lazily created instance that callers
 * reach through getInstance. The map is built once when that instance is created, so every lookup
 * of the same priority returns the same NotificationFields object.
 */
package com.ixravio.careaware.connect.messenger.utils

import android.app.NotificationManager
import android.graphics.Color
import android.media.RingtoneManager
import com.ixravio.android.ux.R
import com.ixravio.careaware.connect.messenger.model.MessagePriority
import com.ixravio.careaware.connect.messenger.model.NotificationFields
import com.ixravio.careaware.connect.messenger.model.ReminderType

/**
 * Keeps the one [NotificationFields] of each [MessagePriority], so a change to its sound lasts for
 * the messages that follow.
 */
class ConnectMessageManager private constructor() {

    /**
     * Each NotificationFields is built from positional arguments, so their order must match its
     * constructor. NORMAL pairs RingtoneManager.TYPE_NOTIFICATION with IMPORTANCE_DEFAULT, and
     * URGENT pairs TYPE_ALARM with IMPORTANCE_HIGH.
     */
    private val notificationFields = mapOf(
        MessagePriority.NORMAL to NotificationFields(1, "Messages", ReminderType.NORMAL,
            RingtoneManager.TYPE_NOTIFICATION, 0, "connect_messages", R.drawable.icon_nc_message_new,
            R.color.StatusBlue, Color.BLUE, NotificationManager.IMPORTANCE_DEFAULT),
        MessagePriority.URGENT to NotificationFields(2, "Urgent messages", ReminderType.URGENT,
            RingtoneManager.TYPE_ALARM, 0, "connect_urgent_messages", R.drawable.icon_notification_critical,
            R.color.StatusCritical, Color.RED, NotificationManager.IMPORTANCE_HIGH)
    )

    /**
     * getValue throws NoSuchElementException for a priority that has no entry; it does not return
     * null.
     */
    fun getNotificationFields(priority: MessagePriority): NotificationFields = notificationFields.getValue(priority)

    companion object {
        // A Kotlin lazy block uses synchronized mode by default, so the instance is created once,
        // on the first getInstance call, even if threads race.
        private val INSTANCE by lazy { ConnectMessageManager() }

        @JvmStatic
        fun getInstance(): ConnectMessageManager = INSTANCE
    }
}
