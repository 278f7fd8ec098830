/*
 * Draws the navigation drawer's rows and section headings. DrawerRow wraps a Material
 * NavigationDrawerItem, picks its leading slot from an icon or a colour swatch and indents nested
 * entries. DrawerHeading is a styled title placed between groups of rows.
 */
package com.velrevik.mail.ui.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** One drawer entry: an icon or a label's colour dot, the label, a badge; [depth] indents it. */
@Composable
fun DrawerRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    colorSwatch: Color? = null,
    badge: String? = null,
    depth: Int = 0,
) {
    // The start padding grows 16dp per level of depth: depth 0 gives 12dp, and depth 2 gives 12 +
    // 32 = 44dp.
    NavigationDrawerItem(
        label = { Text(label, maxLines = 1) },
        selected = selected,
        onClick = onClick,
        icon = when {
            // An icon wins over a swatch when both are given; with neither, the item has no
            // leading slot at all.
            icon != null -> ({ Icon(icon, null) })
            // The swatch is a 12dp filled circle in the given colour.
            colorSwatch != null -> ({ Box(Modifier.size(12.dp).background(colorSwatch, CircleShape)) })
            else -> null
        },
        badge = badge?.let { { Text(it) } },
        modifier = Modifier.padding(start = 12.dp + 16.dp * depth, end = 12.dp),
    )
}

/** A small section title in the drawer. */
@Composable
fun DrawerHeading(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 28.dp, top = 16.dp, bottom = 8.dp),
    )
}
