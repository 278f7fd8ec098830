/*
 * Snapshot of the composer form; error holds a string resource id, or null when there is none.
 */
package com.velrevik.mail.ui.composer

data class ComposeUiState(
    val to: String = "",
    val subject: String = "",
    val body: String = "",
    val sending: Boolean = false,
    val sent: Boolean = false,
    val error: Int? = null,
)
