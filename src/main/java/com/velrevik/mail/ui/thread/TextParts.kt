package com.velrevik.mail.ui.thread

/**
 * Visible only within this file; quoted may be null, main never.
 */
private data class TextParts(val main: String, val quoted: String?)
