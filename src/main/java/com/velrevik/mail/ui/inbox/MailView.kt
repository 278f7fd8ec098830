package com.velrevik.mail.ui.inbox

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.velrevik.core.model.MailFolder
import com.velrevik.mail.R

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

val CATEGORY_VIEWS: List<MailView.Category> = listOf(
    MailView.Category("promotions", R.string.cat_promotions),
    MailView.Category("social", R.string.cat_social),
    MailView.Category("updates", R.string.cat_updates),
)

/**
 * Labels show only the last path segment: "Work/Clients" gives "Clients", and a name without "/"
 * is shown whole.
 */
@Composable
fun MailView.title(): String = when (this) {
    MailView.AllInboxes -> stringResource(R.string.view_all_inboxes)
    is MailView.Folder -> stringResource(folder.titleRes())
    is MailView.Category -> stringResource(labelRes)
    is MailView.Label -> name.substringAfterLast('/')
}

/**
 * No else branch, so a new MailFolder value must get a title here before this compiles.
 */
fun MailFolder.titleRes(): Int = when (this) {
    MailFolder.Inbox -> R.string.folder_inbox
    MailFolder.Starred -> R.string.folder_starred
    MailFolder.Sent -> R.string.folder_sent
    MailFolder.Drafts -> R.string.folder_drafts
    MailFolder.Spam -> R.string.folder_spam
    MailFolder.Trash -> R.string.folder_trash
}
