package com.velrevik.mail.sync

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Bound service that hands the system the binder of a shared [MailSyncAdapter],
 * created once per process.
 */
class MailSyncService : Service() {

    override fun onCreate() {
        super.onCreate()
        // The lock makes check-then-create atomic, so every service instance in the process shares
        // one adapter.
        synchronized(LOCK) {
            if (adapter == null) {
                adapter = MailSyncAdapter(applicationContext)
            }
        }
    }

    /**
     * onCreate runs before onBind, so adapter is already set; requireNotNull throws if not.
     */
    override fun onBind(intent: Intent?): IBinder = requireNotNull(adapter).syncAdapterBinder

    companion object {
        private val LOCK = Any()
        private var adapter: MailSyncAdapter? = null
    }
}
