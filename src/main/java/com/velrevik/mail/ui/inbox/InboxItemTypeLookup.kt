/*
 * Looks up the content type of the email at a list index.
 */
package com.velrevik.mail.ui.inbox

import com.velrevik.core.model.Email

internal fun InboxItemTypeLookup(contentType: (Email) -> Any?, items: List<Email>): (Int) -> Any? =
    { i -> contentType(items[i]) }
