package com.velrevik.core.accountpanel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.velrevik.core.auth.VelrevikAccountManager

/**
 * The accounts on this device, the current one marked; a tap on another switches to it.
 * Below them: add an account, manage accounts, close.
 */
@Composable
fun AccountPanel(
    currentEmail: String?,
    onDismiss: () -> Unit,
    onAccountSelect: (String) -> Unit,
    onAddAccount: () -> Unit,
    onManageAccounts: () -> Unit,
) {
    val context = LocalContext.current
    val users = remember {
        val manager = VelrevikAccountManager(context)
        manager.accounts().map { manager.userFor(it) }
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp)) {
            Column(Modifier.padding(vertical = 16.dp)) {
                for (user in users) {
                    val current = user.email.equals(currentEmail, ignoreCase = true)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { if (current) onDismiss() else onAccountSelect(user.email) }
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            user.displayName?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                            Text(user.email, style = MaterialTheme.typography.bodyMedium)
                        }
                        if (current) Icon(Icons.Filled.Check, contentDescription = null, Modifier.size(20.dp))
                    }
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                TextButton(onClick = onAddAccount, Modifier.padding(horizontal = 12.dp)) {
                    Text(stringResource(R.string.panel_add_account))
                }
                TextButton(onClick = onManageAccounts, Modifier.padding(horizontal = 12.dp)) {
                    Text(stringResource(R.string.panel_manage_account))
                }
                TextButton(onClick = onDismiss, Modifier.align(Alignment.End).padding(horizontal = 12.dp)) {
                    Text(stringResource(R.string.panel_close))
                }
            }
        }
    }
}
