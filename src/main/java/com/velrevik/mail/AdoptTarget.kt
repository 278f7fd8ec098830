package com.velrevik.mail

/** The account email Mail should switch to. */
internal data class AdoptTarget(val email: String?)
