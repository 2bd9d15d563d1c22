package com.ixravio.careaware.connect.messenger.model

/**
 * [AlertLifecycleStatus] is used to denote an alert's lifecycle status.
 * AlertLifecycleStatus is used to distinguish between, for example, initial alert and
 * final alert.
 */
enum class AlertLifecycleStatus(val status: String) {

    INITIAL("INITIAL"),
    FINAL("FINAL");

    companion object {
        /**
         * Get [AlertLifecycleStatus] type based on string alert lifecycle status
         *
         * @param value alert lifecycle status
         *
         * @return the [AlertLifecycleStatus] type for the provided status, [INITIAL] if none matches
         */
        fun getStatus(value: String?): AlertLifecycleStatus {
            // Matching is exact and case-sensitive. Null, an unknown string or different casing
            // all fall back to INITIAL instead of failing.
            return values().firstOrNull { it.status == value } ?: INITIAL
        }
    }
}
