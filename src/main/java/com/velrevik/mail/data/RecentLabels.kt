package com.velrevik.mail.data

import android.content.Context

/**
 * Labels the user has picked recently, most-recent first, kept in app-private
 * SharedPreferences.
 */
object RecentLabels {
    private const val PREFS = "velrevik-mail"
    private const val KEY = "recent_labels"
    private const val MAX = 8

    /** Recent labels, most recent first. */
    fun load(context: Context): List<Int> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "")!!
            .split(',')
            .mapNotNull { it.toIntOrNull() }

    fun record(context: Context, labelId: Int) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Removing first moves a repeated label to the front instead of duplicating it: [3, 5, 7]
        // with 5 becomes [5, 3, 7].
        val next = (load(context) - labelId).toMutableList().apply { add(0, labelId) }
        // Capped after the insert, so the oldest of nine drops.
        prefs.edit().putString(KEY, next.take(MAX).joinToString(",")).apply()
    }
}
