package com.velrevik.mail.ui.inbox

import com.velrevik.core.model.Email

// Maps a list index to the key of the email at that index.
internal fun InboxItemKeyLookup(key: (Email) -> Any, items: List<Email>): (Int) -> Any =
    { i -> key(items[i]) }
