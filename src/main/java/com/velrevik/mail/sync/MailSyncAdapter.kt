package com.velrevik.mail.sync

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle

/**
 * Minimal AbstractThreadedSyncAdapter. [onPerformSync] does nothing; the
 * adapter only exists so the system has a sync adapter to bind to.
 */
class MailSyncAdapter(context: Context) :
    AbstractThreadedSyncAdapter(context, /* autoInitialize = */ true) {

    /**
     * Called on the adapter's own worker thread, so any work added here may block but should check
     * for cancellation.
     */
    override fun onPerformSync(
        account: Account,
        extras: Bundle,
        authority: String,
        provider: ContentProviderClient,
        syncResult: SyncResult,
    ) {
        // no-op
    }
}
