package com.velrevik.core.accountpanel

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.velrevik.core.auth.AppLocale
import com.velrevik.core.auth.VelrevikAccountManager

/**
 * Takes the language of [accountEmail]'s account as the app's language: it is stored for
 * [AppLocale], and the activity is recreated to apply it when it changed.
 */
@Composable
fun SyncAccountLanguage(accountEmail: String?) {
    val context = LocalContext.current
    LaunchedEffect(accountEmail) {
        val manager = VelrevikAccountManager(context)
        val language = manager.accountByEmail(accountEmail)?.let { manager.userFor(it).language } ?: return@LaunchedEffect
        val prefs = context.getSharedPreferences(AppLocale.PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(AppLocale.KEY_LANGUAGE, null) == language) return@LaunchedEffect
        // Written at once, since a recreated activity reads it while attaching.
        prefs.edit().putString(AppLocale.KEY_LANGUAGE, language).commit()
        // Recreated only when the screen shows another language (an "en" account on an en-US
        // device keeps it).
        val shown = context.resources.configuration.locales[0].toLanguageTag()
        if (shown != language && !shown.startsWith("$language-")) (context as? Activity)?.recreate()
    }
}
