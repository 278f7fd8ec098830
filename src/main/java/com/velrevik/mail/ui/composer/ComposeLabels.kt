package com.velrevik.mail.ui.composer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.velrevik.mail.R

/** The composer's title: a reply when it belongs to a thread, otherwise a new message. */
@Composable
internal fun threadTitle(threadId: String?): String =
    stringResource(if (threadId != null) R.string.action_reply else R.string.compose_new)

@Composable
internal fun closeDescription(): String = stringResource(R.string.action_close)

@Composable
internal fun sendButtonLabel(): String = stringResource(R.string.action_send)

/** Placeholders of the composer's fields. */
@Composable
internal fun toFieldLabel(): @Composable () -> Unit = { Text(stringResource(R.string.compose_to)) }

@Composable
internal fun subjectFieldLabel(): @Composable () -> Unit = { Text(stringResource(R.string.compose_subject)) }

@Composable
internal fun bodyFieldLabel(): @Composable () -> Unit = { Text(stringResource(R.string.compose_body_hint)) }
