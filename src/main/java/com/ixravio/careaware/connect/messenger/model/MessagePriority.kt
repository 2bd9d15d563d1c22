/*
 * Maps numeric message priorities onto the two named levels.
 */
package com.ixravio.careaware.connect.messenger.model

enum class MessagePriority(val priority: Int) {
    NORMAL(5),
    URGENT(7);

    companion object {
        /**
         * Any other value, including null, falls back to NORMAL.
         */
        fun getPriority(value: Int?) = values().find { it.priority == value } ?: NORMAL
    }
}
