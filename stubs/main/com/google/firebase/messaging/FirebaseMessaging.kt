// Stands in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which can't be had
// here: only what PushRegistrar calls, getInstance() and the registration token, which is an id made
// once per install (per process here) and handed out through a real play-services-tasks Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installId = UUID.randomUUID().toString()

    /** The registration token push messages would be sent to. */
    val token: Task<String> get() = Tasks.forResult(installId)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
