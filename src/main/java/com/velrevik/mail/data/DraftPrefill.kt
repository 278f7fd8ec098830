package com.velrevik.mail.data

/**
 * One-shot body handoff to a fresh compose pane: [put] stores the body and
 * [take] returns it once, clearing the slot.
 */
object DraftPrefill {
    @Volatile private var body: String? = null

    fun put(text: String) {
        body = text
    }

    /**
     * A second call returns null until put is called again.
     */
    fun take(): String? = body.also { body = null }
}
