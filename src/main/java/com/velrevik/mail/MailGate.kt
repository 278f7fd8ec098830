/*
 * MailRoot turns the stored theme preference into a dark or light flag, wraps MailGate in
 * VelrevikTheme with it, and MailGate then shows one screen per Gate value: a loading screen, a
 * prompt to get Velrevik Services, a sign-in prompt, or the mail navigation shell. All callbacks
 * and the initial thread pass through untouched, and neither function keeps state of its own.
 */
package com.velrevik.mail

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.velrevik.core.designsystem.VelrevikTheme
import com.velrevik.core.designsystem.components.FullScreenLoading
import com.velrevik.core.designsystem.components.FullScreenMessage
import com.velrevik.core.update.UpdatePrompt
import com.velrevik.mail.data.ThemeMode
import com.velrevik.mail.data.ThemePreference
import com.velrevik.mail.ui.AppNav

/** Wraps the gate in the shared theme and feeds it the theme preference, so the gate screens follow the shell's mode. */
@Composable
fun MailRoot(
    gate: Gate,
    selfUpdate: Boolean,
    onGetServices: () -> Unit,
    onRetry: () -> Unit,
    onSwitchAccount: (String) -> Unit,
    onAddAccount: () -> Unit,
    onManageAccounts: () -> Unit,
    initialThread: String?,
    onInitialThreadConsumed: () -> Unit,
) {
    // LIGHT and DARK ignore the device setting; only SYSTEM consults it.
    val dark = when (ThemePreference.mode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    VelrevikTheme(darkTheme = dark) {
        MailGate(gate, selfUpdate, onGetServices, onRetry, onSwitchAccount, onAddAccount, onManageAccounts, initialThread, onInitialThreadConsumed)
    }
}

/**
 * Being private, it is reached only through MailRoot, so every gate screen is drawn inside
 * VelrevikTheme.
 */
@Composable
private fun MailGate(
    gate: Gate,
    selfUpdate: Boolean,
    onGetServices: () -> Unit,
    onRetry: () -> Unit,
    onSwitchAccount: (String) -> Unit,
    onAddAccount: () -> Unit,
    onManageAccounts: () -> Unit,
    initialThread: String?,
    onInitialThreadConsumed: () -> Unit,
) {
    when (gate) {
        Gate.Loading -> FullScreenLoading()
        // The product name goes in as a format argument to each string; the secondary button calls
        // onRetry so the user can check again after installing.
        Gate.NeedServices -> FullScreenMessage(
            title = stringResource(R.string.gate_needs_services, "Velrevik Services"),
            body = stringResource(R.string.gate_services_explains, "Velrevik Services"),
            actionLabel = stringResource(R.string.gate_get_services, "Velrevik Services"),
            onAction = onGetServices,
            secondaryLabel = stringResource(R.string.gate_installed),
            onSecondary = onRetry,
        )
        // Signing in reuses onRetry, and this screen has no secondary button.
        Gate.NeedAccount -> FullScreenMessage(
            title = stringResource(R.string.gate_sign_in_title),
            body = stringResource(R.string.gate_sign_in_body),
            actionLabel = stringResource(R.string.action_sign_in),
            onAction = onRetry,
        )
        Gate.Ready -> {
            AppNav(onSwitchAccount, onAddAccount, onManageAccounts, initialThread, onInitialThreadConsumed)
            // The update prompt is composed after AppNav and only in the Ready state, so earlier
            // gate screens never show it.
            if (selfUpdate) UpdatePrompt()
        }
    }
}
