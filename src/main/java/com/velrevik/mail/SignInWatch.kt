package com.velrevik.mail

/**
 * State held around an in-flight "Add account" round trip to the Hub: the accounts
 * and the last sign-in stamp known before it started.
 */
data class SignInWatch(
    val accountsBefore: Set<String> = emptySet(),
    val stampBefore: Long = 0L,
    /** An add-account round trip is in flight (set by [addAccount], cleared by [adoptAccountAfterSignIn]). */
    val awaiting: Boolean = false,
)
