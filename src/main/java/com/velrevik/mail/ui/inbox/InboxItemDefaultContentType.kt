/*
 * Supplies a content-type function that returns null for every email.
 */
package com.velrevik.mail.ui.inbox

import com.velrevik.core.model.Email

internal val InboxItemDefaultContentType: (Email) -> Nothing? = { null }
