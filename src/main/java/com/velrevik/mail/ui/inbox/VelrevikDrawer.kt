/*
 * Renders the mail app's navigation drawer as a scrollable Compose sheet of folder, category and
 * label rows, with Spam, Trash and a theme setting folded under a "More" expander. The caller
 * passes the current MailView, and every row tests that view to decide whether it is highlighted.
 * Taps never change the view here; they go back through onSelect, so the caller must recompose
 * with a new view for the highlight to move. The drawer keeps only local UI state: whether labels
 * are expanded, whether "More" is open, and whether the theme dialog shows.
 */
package com.velrevik.mail.ui.inbox

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Email as OutlinedEmail
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrevik.core.model.FolderCounts
import com.velrevik.core.model.MailFolder
import com.velrevik.core.model.MailLabel
import com.velrevik.mail.R

/**
 * Draws the drawer for the given view and unread counts. Navigation goes out through onSelect and
 * label creation through onCreateLabel; the theme dialog is handled inside.
 */
@Composable
fun VelrevikDrawer(
    view: MailView,
    counts: FolderCounts,
    labels: List<MailLabel>,
    recentLabelIds: List<Int>,
    accountCount: Int,
    onSelect: (MailView) -> Unit,
    onCreateLabel: (name: String) -> Unit,
) {
    // These flags are held by remember, so they last only while this composable stays in
    // composition and start false again after it leaves.
    var labelsExpanded by remember { mutableStateOf(false) }
    var moreOpen by remember { mutableStateOf(false) }
    var themeDialog by remember { mutableStateOf(false) }
    // The dialog is placed outside the sheet, so it does not scroll with the rows. It is closed
    // only by its own onDismiss, which clears the flag set by the Theme row.
    if (themeDialog) ThemeDialog(onDismiss = { themeDialog = false })

    ModalDrawerSheet(
        modifier = Modifier.width(296.dp),
        drawerContainerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The insets keep the first and last rows clear of the status and navigation bars. The
        // scroll state lets a long label list push the rows below it out of view without clipping
        // them.
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState()),
        ) {
            // Brand
            Row(Modifier.padding(start = 24.dp, top = 18.dp, end = 0.dp, bottom = 10.dp)) {
                Text(
                    "Velrevik",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(" Mail", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.outline)
            }

            // The combined inbox is offered only when there are at least two accounts; with one
            // account this row is skipped entirely.
            if (accountCount > 1) {
                DrawerRow(
                    stringResource(R.string.view_all_inboxes),
                    view is MailView.AllInboxes,
                    { onSelect(MailView.AllInboxes) },
                    Icons.Outlined.OutlinedEmail,
                )
            }

            // The badge shows only a positive unread count. A null count or 0 becomes null and no
            // badge is drawn, while 7 becomes "7".
            DrawerRow(
                stringResource(R.string.folder_inbox),
                view is MailView.Folder && view.folder == MailFolder.Inbox,
                { onSelect(MailView.Folder(MailFolder.Inbox)) },
                Icons.Filled.Email,
                badge = counts.unreadFor(MailFolder.Inbox)?.takeIf { it > 0 }?.toString(),
            )

            DrawerHeading(stringResource(R.string.nav_categories))
            // Each entry is passed to onSelect as is, so it is already a MailView. Its row is
            // highlighted only when the current view is a Category with the same key.
            CATEGORY_VIEWS.forEach { cv ->
                DrawerRow(
                    stringResource(cv.labelRes),
                    view is MailView.Category && view.key == cv.key,
                    { onSelect(cv) },
                    Icons.Filled.MailOutline,
                )
            }

            DrawerRow(
                stringResource(R.string.folder_starred),
                view is MailView.Folder && view.folder == MailFolder.Starred,
                { onSelect(MailView.Folder(MailFolder.Starred)) },
                Icons.Filled.Star,
            )
            DrawerRow(
                stringResource(R.string.folder_sent),
                view is MailView.Folder && view.folder == MailFolder.Sent,
                { onSelect(MailView.Folder(MailFolder.Sent)) },
                Icons.AutoMirrored.Filled.Send,
            )
            DrawerRow(
                stringResource(R.string.folder_drafts),
                view is MailView.Folder && view.folder == MailFolder.Drafts,
                { onSelect(MailView.Folder(MailFolder.Drafts)) },
                Icons.Filled.Info,
            )

            // Gets the selected label's id, or null when the view is not a label, so no label row
            // is highlighted. Picking a label sends its id and name to onSelect.
            DrawerLabels(
                labels,
                recentLabelIds,
                (view as? MailView.Label)?.id,
                labelsExpanded,
                { labelsExpanded = !labelsExpanded },
                { l -> onSelect(MailView.Label(l.id, l.name)) },
                onCreateLabel,
            )

            // "More" expander — Spam + Trash + Theme
            DrawerRow(
                stringResource(R.string.action_more),
                false,
                { moreOpen = !moreOpen },
                if (moreOpen) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            )
            // The "More" row is never highlighted, even when Spam or Trash is the current view.
            // Those rows stay hidden until the user expands the section.
            AnimatedVisibility(visible = moreOpen) {
                Column {
                    // Uses the same positive-only badge rule as Inbox.
                    DrawerRow(
                        stringResource(R.string.folder_spam),
                        view is MailView.Folder && view.folder == MailFolder.Spam,
                        { onSelect(MailView.Folder(MailFolder.Spam)) },
                        Icons.Filled.Warning,
                        badge = counts.unreadFor(MailFolder.Spam)?.takeIf { it > 0 }?.toString(),
                    )
                    DrawerRow(
                        stringResource(R.string.folder_trash),
                        view is MailView.Folder && view.folder == MailFolder.Trash,
                        { onSelect(MailView.Folder(MailFolder.Trash)) },
                        Icons.Filled.Delete,
                    )
                    // This row always passes false, so it is never highlighted. It opens the theme
                    // dialog instead of calling onSelect.
                    DrawerRow(
                        stringResource(R.string.theme_title),
                        false,
                        { themeDialog = true },
                        Icons.Filled.Settings,
                    )
                }
            }
            // Leaves room below the last row so it does not sit flush against the navigation bar
            // inset.
            Spacer(Modifier.height(16.dp))
        }
    }
}
