/*
 * Shows a message composer whose content comes from ComposeViewModel. The view model's state
 * drives every field, and each edit goes back through its onTo, onSubject and onBody handlers. On
 * first composition the screen passes its initial recipient, subject, thread, account and parent
 * message id to prefill. The send button calls send, and once the state reports sent the screen
 * calls onDone. The close icon calls onDone directly and does not send.
 */
package com.velrevik.mail.ui.composer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.imePadding
import androidx.lifecycle.viewmodel.compose.viewModel

/** Message composer with recipient, subject and body fields. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposeScreen(
    initialTo: String,
    initialSubject: String,
    threadId: String?,
    account: String?,
    parentMessageId: String? = null,
    onDone: () -> Unit,
    viewModel: ComposeViewModel = viewModel(),
) {
    // collectAsState recomposes the screen each time the view model emits a new state, and the by
    // delegate always reads the latest value.
    val state by viewModel.state.collectAsState()

    // Because this effect is keyed on Unit, prefill runs once when the screen enters composition,
    // so the recompositions caused by typing never call it again.
    LaunchedEffect(Unit) {
        viewModel.prefill(initialTo, initialSubject, threadId, account, parentMessageId)
    }
    // This effect restarts whenever state.sent changes, and the check means only a change to true
    // calls onDone; the initial false does nothing.
    LaunchedEffect(state.sent) {
        if (state.sent) onDone()
    }

    // Transparent borders in both focused and unfocused states make the fields look like plain
    // rows, and the HorizontalDividers draw the separation instead.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Color.Transparent,
        unfocusedBorderColor = Color.Transparent,
    )

    // The Scaffold passes the space taken by the top bar as padding to the Column. The Column also
    // applies imePadding, so the fields end above the on-screen keyboard instead of underneath it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = threadTitle(threadId),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Medium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onDone) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = closeDescription(),
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                },
                actions = {
                    FilledTonalButton(
                        onClick = viewModel::send,
                        enabled = !state.sending && state.to.isNotBlank(),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                            disabledContainerColor =  MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
                        ),
                    ) {
                        // This button is disabled while a send is in progress or while the
                        // recipient is blank, so a whitespace-only value such as "  " keeps it
                        // off. Taps made during a send are therefore ignored. When disabled it
                        // shows the primary color at 40% alpha.
                        Text(
                            text = sendButtonLabel(),
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Spacer(Modifier.width(4.dp))
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding(),
        ) {
            // The recipient field is the only field checked by the send button's enabled rule, so
            // subject and body may be empty.
            OutlinedTextField(
                value = state.to,
                onValueChange = viewModel::onTo,
                modifier = Modifier.fillMaxWidth(),
                placeholder = toFieldLabel(),
                singleLine = true,
                colors = fieldColors,
            )
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant,
            )

            OutlinedTextField(
                value = state.subject,
                onValueChange = viewModel::onSubject,
                modifier = Modifier.fillMaxWidth(),
                placeholder = subjectFieldLabel(),
                singleLine = true,
                colors = fieldColors,
            )
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant,
            )

            // The error row appears only when state.error is non-null. The value is a string
            // resource id resolved here, and the row sits between the subject and the body.
            state.error?.let {
                Text(
                    stringResource(it),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // weight(1f) gives the body all the height left over after the fixed rows above it, so
            // it stretches to the bottom of the screen.
            OutlinedTextField(
                value = state.body,
                onValueChange = viewModel::onBody,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                placeholder = bodyFieldLabel(),
                singleLine = false,
                colors = fieldColors,
            )
        }
    }
}
