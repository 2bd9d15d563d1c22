package com.ixravio.careaware.connect.messenger.model

/**
 * The presence this device reports for its user.
 */
enum class PresenceProfile {
    AVAILABLE,
    UNAVAILABLE
}
