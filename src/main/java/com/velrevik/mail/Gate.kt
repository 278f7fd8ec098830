package com.velrevik.mail

// Result of [acquireSession], decided from real device state.
enum class Gate {
    /** Waiting while accounts are resolved or one is being added. */
    Loading,
    /** Velrevik Services isn't available; send the user to get it. */
    NeedServices,
    /** No usable sign-in token; ask the user to sign in. */
    NeedAccount,
    /** A session is open; show the mail shell. */
    Ready,
}
