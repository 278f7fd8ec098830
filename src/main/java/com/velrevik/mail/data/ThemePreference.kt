package com.velrevik.mail.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/**
 * Process-wide [ThemeMode] holder backed by SharedPreferences — the same pattern
 * as [com.velrevik.mail.data.MailSession]. [load] restores the saved choice;
 * [set] updates the observed state and persists it.
 */
object ThemePreference {
    private const val KEY = "theme_mode"

    private val modeState = mutableStateOf(ThemeMode.SYSTEM)
    val mode: ThemeMode get() = modeState.value
    private fun setMode(mode: ThemeMode) { modeState.value = mode }

    /** Restore the persisted [ThemeMode]; defaults to [ThemeMode.SYSTEM]. */
    fun load(context: Context) {
        // This is the same file that MailSession and RecentLabels use.
        val prefs = context.getSharedPreferences("velrevik-mail", Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY, null)
        // A missing or unrecognised name makes valueOf throw; runCatching turns that into SYSTEM.
        setMode(runCatching { ThemeMode.valueOf(stored ?: "") }.getOrDefault(ThemeMode.SYSTEM))
    }

    /** Update the theme and persist the choice. */
    fun set(context: Context, newMode: ThemeMode) {
        // The state changes first, so readers update before the asynchronous write finishes.
        setMode(newMode)
        context.getSharedPreferences("velrevik-mail", Context.MODE_PRIVATE)
            .edit().putString(KEY, newMode.name).apply()
    }
}
