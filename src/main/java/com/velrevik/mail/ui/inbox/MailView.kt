package com.velrevik.mail.ui.inbox

import androidx.annotation.StringRes
import com.velrevik.core.model.MailFolder

/**
 * What the list screen is currently showing: one classic mail folder, a category bucket,
 * a user label, or all inboxes. Drives the top-bar title.
 */
sealed interface MailView {
    /**
     * Wraps one MailFolder; its title comes from titleRes, so every folder value needs a string
     * resource there.
     */
    data class Folder(val folder: MailFolder) : MailView

    /** Category keys: "promotions" | "social" | "updates". */
    data class Category(val key: String, @StringRes val labelRes: Int) : MailView

    /** A user label: [name] is the full path (nested labels use "/"). */
    data class Label(val id: Int, val name: String) : MailView

    /** "All inboxes". */
    data object AllInboxes : MailView
}
