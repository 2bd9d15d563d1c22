package com.ixravio.careaware.connect.messenger.model

import com.ixravio.careaware.connect.messenger.notification.MessagePresentationOption

/**
 * The models name the presentation option by this name; it is the same class.
 */
typealias PresentationOptions = MessagePresentationOption
