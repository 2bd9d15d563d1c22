package com.ixravio.careaware.connect.messenger.model

/**
 * How a notification reminds the user of an unread message.
 */
enum class ReminderType {
    NORMAL,
    URGENT
}
