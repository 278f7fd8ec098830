// The host's part of running the app under Robolectric, for tests and the start (StartApp): it
// stands in for a device with the mail backend (MailServer) and Velrevik Services (ServicesStandIn).
package com.velrevik.stubs

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.velrevik.mail.data.AccountSessions
import com.velrevik.mail.data.MailSession

object AppHost {
    private var server: MailServer? = null

    /**
     * [serve], then WorkManager for tests. Call it before the activity starts; [stop] after.
     */
    fun start(services: Boolean = true, accounts: Boolean = true, tokens: Boolean = true): MailServer {
        val server = serve(services, accounts, tokens)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext<Context>(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        return server
    }

    /**
     * Resets the app's process-wide sessions, starts the stub server from the sample file on the
     * JVM's one port (kept in the velrevik.api property, so clients made earlier keep reaching it)
     * and, with [services], installs the services app with the sample accounts ([accounts]) and
     * their tokens ([tokens]).
     */
    fun serve(services: Boolean = true, accounts: Boolean = true, tokens: Boolean = true): MailServer {
        stop()
        MailSession.clear()
        AccountSessions.replaceAll(emptyMap())
        val data = SampleData.load()
        val port = System.getProperty("velrevik.api")?.substringAfterLast(':')?.toIntOrNull() ?: 0
        val started = MailServer(data)
        System.setProperty("velrevik.api", started.start(port))
        server = started
        if (services) ServicesStandIn.install(data, accounts, tokens)
        return started
    }

    /** Closes the stub server. */
    fun stop() {
        server?.close()
        server = null
    }
}
