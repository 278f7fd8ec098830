package com.velrevik.core.auth

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Applies the language the app stores (from the active account, see SyncAccountLanguage) to a context. */
object AppLocale {
    internal const val PREFS = "velrevik-mail"
    internal const val KEY_LANGUAGE = "app_language"

    /** [base] with the stored language as its locale; [base] itself when none is stored. */
    fun wrap(base: Context): Context {
        val language = base.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, null) ?: return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(language))
        return base.createConfigurationContext(config)
    }
}
