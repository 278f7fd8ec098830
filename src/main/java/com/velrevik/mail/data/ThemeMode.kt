package com.velrevik.mail.data

/**
 * The user's theme preference.
 *
 * - [SYSTEM] follows the OS light/dark setting (the default).
 * - [LIGHT] and [DARK] force a palette regardless of the OS setting.
 *
 * Persisted to app-private SharedPreferences.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
