@file:JvmName("MailViewKt")

package com.velrevik.mail.ui.inbox

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.velrevik.core.model.MailFolder
import com.velrevik.mail.R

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
