package com.ixravio.careaware.connect.messenger.model

/**
 * [AlertPriority] is used to denote an alert's priority.
 * AlertPriority is used to distinguish between, for example, normal and critical alerts.
 */
enum class AlertPriority(val priority: List<String>) {

    NORMAL(listOf("NORMAL")),
    CRITICAL(listOf("CRITICAL", "com.ixravio.ion.jsMessage.CRITICAL_ALERT"));

    companion object {
        /**
         * Get [AlertPriority] type based on string alert priority
         *
         * @param value alert priority
         *
         * @return the [AlertPriority] type for the provided priority, [NORMAL] if none matches
         */
        fun getPriority(value: String?): AlertPriority {
            // A priority may have several wire spellings, and any exact, case-sensitive match
            // selects it. Null or unrecognized values fall back to NORMAL.
            return values().firstOrNull { it.priority.any { p -> p == value } } ?: NORMAL
        }
    }
}
