/*
 * One alert response choice with an id, display text and actions, made Parcelable by the Parcelize
 * plugin.
 */
package com.ixravio.careaware.connect.messenger.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AlertResponseOption(
        val id: String,
        val display: String,
        val actions: List<String>) : Parcelable
