/*
 * Builds a primary-colored floating button with a create icon that calls onCompose on tap.
 */
package com.velrevik.mail.ui.inbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Create
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Nothing is drawn here; the button appears where the returned lambda runs.
 */
@Composable
internal fun InboxFabContent(onCompose: () -> Unit): @Composable () -> Unit =
    { FloatingActionButton(onCompose, containerColor = MaterialTheme.colorScheme.primary) { Icon(Icons.Outlined.Create, null) } }
