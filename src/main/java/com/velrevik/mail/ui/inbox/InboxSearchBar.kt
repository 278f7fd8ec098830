/*
 * Renders the inbox top app bar in two modes, switched by searchActive. In normal mode it shows
 * the menu button, the title and a search button. In search mode the back arrow closes search, the
 * title slot holds a focused query field and the search button is hidden. The bar keeps no query
 * of its own: every keystroke goes to onSearchQuery and comes back as searchQuery, so the caller
 * owns the text. The account button appears in both modes.
 */
package com.velrevik.mail.ui.inbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.velrevik.core.designsystem.components.InitialAvatar
import com.velrevik.mail.R

/**
 * The inbox top bar: the drawer button, the view's title, the search button and the account button.
 * While search is active the title gives way to the query field. The account button shows the
 * account's initial; [avatarUrl] is not loaded, as the app has no image loader.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InboxSearchBar(
    title: String,
    searchActive: Boolean,
    searchQuery: String,
    accountEmail: String,
    avatarUrl: String?,
    onMenuClick: () -> Unit,
    onAccountsClick: () -> Unit,
    onSearchActivate: () -> Unit,
    onSearchQuery: (String) -> Unit,
    onSearchClose: () -> Unit,
) {
    TopAppBar(
        navigationIcon = {
            if (searchActive) {
                // In search mode the navigation slot becomes a back arrow that leaves search
                // instead of opening the drawer.
                IconButton(onClick = onSearchClose) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_close_search))
                }
            } else {
                IconButton(onClick = onMenuClick) {
                    Icon(Icons.Filled.Menu, stringResource(R.string.nav_folders))
                }
            }
        },
        title = {
            if (searchActive) {
                // This is remembered only while search is active. Leaving search drops it, and a
                // new one is created on the next activation.
                val focus = remember { FocusRequester() }
                TextField(
                    value = searchQuery,
                    onValueChange = onSearchQuery,
                    placeholder = { Text(stringResource(R.string.action_search)) },
                    singleLine = true,
                    trailingIcon = {
                        if (searchQuery.isNotEmpty()) {
                            // Clearing sends an empty string through onSearchQuery and keeps
                            // search open. The button shows only while the query is non-empty.
                            IconButton(onClick = { onSearchQuery("") }) {
                                Icon(Icons.Filled.Close, stringResource(R.string.action_clear))
                            }
                        }
                    },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                    ),
                    modifier = Modifier.focusRequester(focus),
                )
                // Keyed on Unit, the effect runs once each time the field enters the composition,
                // so every reopening of search focuses the field again.
                LaunchedEffect(Unit) { focus.requestFocus() }
            } else {
                Text(title, maxLines = 1)
            }
        },
        actions = {
            if (!searchActive) {
                // The search button is shown only outside search mode, since the field already
                // takes the title's place.
                IconButton(onClick = onSearchActivate) {
                    Icon(Icons.Filled.Search, stringResource(R.string.action_search))
                }
            }
            val accountsLabel = stringResource(R.string.accounts_title)
            IconButton(
                onClick = onAccountsClick,
                modifier = Modifier.semantics { contentDescription = accountsLabel },
            ) {
                // The whole accountEmail is passed as the letter argument. The button's spoken
                // label comes from the semantics modifier above, not from the avatar.
                InitialAvatar(letter = accountEmail, unread = true)
            }
        },
    )
}
