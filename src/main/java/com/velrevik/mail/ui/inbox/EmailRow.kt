/*
 * Renders one inbox row for an Email and formats its date label. The row's read state sets font
 * weight and colors for sender, subject and date, and the star state sets the icon tint and its
 * spoken description. Tapping anywhere on the row calls onOpen, while the star button calls
 * onToggleStar. formatRowDate turns an instant string into a short label based on the device's
 * current date and time zone.
 */
package com.velrevik.mail.ui.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrevik.core.designsystem.components.InitialAvatar
import com.velrevik.core.model.Email
import com.velrevik.mail.R
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun EmailRow(
    email: Email,
    onOpen: () -> Unit,
    onToggleStar: () -> Unit,
    showAccountEmail: Boolean = false,
) {
    // Sender and subject share this weight, so both turn bold or normal together.
    val unreadWeight = if (email.isRead) FontWeight.Normal else FontWeight.SemiBold
    // Read rows are dimmed; unread rows keep the full reading color.
    val textColor =
        if (email.isRead) MaterialTheme.colorScheme.onSurfaceVariant
        else MaterialTheme.colorScheme.onSurface
    // The description names the action a tap will perform, so a starred row announces unstar.
    val starDescription =
        stringResource(if (email.isStarred) R.string.action_unstar else R.string.action_star)

    // clickable comes before padding, so the padded margin around the content also responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InitialAvatar(letter = email.senderLabel, unread = !email.isRead)

        // weight(1f) gives the text column all width left between the avatar and the star button,
        // so long text is ellipsized instead of pushing the button off the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the sender takes weight in this line, so the date keeps its natural width
                // and the sender is truncated first.
                Text(
                    text = email.senderLabel,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = unreadWeight,
                    color = textColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = formatRowDate(email.date),
                    style = MaterialTheme.typography.labelSmall,
                    // Unread times use the primary color.
                    color = if (email.isRead) MaterialTheme.colorScheme.outline
                    else MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            // ifBlank also catches subjects made only of whitespace, not just empty ones.
            val subjectText = email.subject.ifBlank { stringResource(R.string.no_subject) }
            Text(
                text = buildString {
                    append(subjectText)
                    // The count is added only when it is above 1, with two spaces before it:
                    // subject "Hi" with count 3 shows "Hi  (3)", while a null count or a count of
                    // 1 adds nothing.
                    email.threadCount?.takeIf { it > 1 }?.let { append("  ($it)") }
                },
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = unreadWeight,
                color = textColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = email.snippet,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Account tag, shown only when requested and the row has an account.
            email.accountEmail?.takeIf { showAccountEmail }?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // The fixed width keeps the star column the same size on every row.
        IconButton(onClick = onToggleStar, modifier = Modifier.width(40.dp)) {
            Icon(
                imageVector = Icons.Filled.Star,
                contentDescription = starDescription,
                tint = if (email.isStarred) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}

/** Today -> HH:mm, this year -> MMM d, older -> yyyy-MM-dd. "" when unparseable. */
fun formatRowDate(iso: String): String = runCatching {
    // Input that Instant.parse rejects throws here, and runCatching turns that into an empty
    // label.
    val instant = Instant.parse(iso)
    // The label depends on the device zone, so the same instant can read as today on one device
    // and yesterday on another.
    val zone = ZoneId.systemDefault()
    val dateTime = instant.atZone(zone)
    val today = LocalDate.now(zone)
    when {
        // Uses a 24-hour clock with zero padding, so 9:05 becomes "09:05".
        dateTime.toLocalDate() == today -> "%02d:%02d".format(dateTime.hour, dateTime.minute)
        // Month names are always English abbreviations whatever the device locale, giving labels
        // such as "Mar 7".
        dateTime.year == today.year ->
            "${dateTime.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)} ${dateTime.dayOfMonth}"
        else -> dateTime.toLocalDate().toString()
    }
}.getOrDefault("")
