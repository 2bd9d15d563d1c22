package com.ixravio.careaware.connect.messenger.model

/**
 * Notification object
 *
 * @return the fields that are used for building a notification
 */
data class NotificationFields(val groupId: Int, val groupName: String, val reminderType: ReminderType, var sound: Int, val toneRes: Int, val channelId: String, val icon: Int, val color: Int, val lights: Int, val importance: Int)
