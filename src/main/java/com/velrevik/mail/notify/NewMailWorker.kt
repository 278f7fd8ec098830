/*
 * Runs as a periodic WorkManager job that, for each account with a cached token, fetches the inbox
 * and compares its first message id with a per-account id kept in shared preferences. That stored
 * id is the baseline: it is set on the first run and advanced after each run that sees a different
 * first id. Messages ahead of the baseline are summarized in one notification. Checks run only
 * after schedule has enqueued the work.
 */
package com.velrevik.mail.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.core.network.MailApi
import com.velrevik.mail.R
import java.util.concurrent.TimeUnit

/**
 * Checks each account's newest inbox message and posts a notification when it
 * differs from the last one seen. Only cached tokens are peeked.
 */
class NewMailWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val accountManager = VelrevikAccountManager(ctx)
        val prefs = ctx.getSharedPreferences("velrevik-mail", Context.MODE_PRIVATE)

        for (account in accountManager.accounts()) {
            val token = accountManager.peekToken(account) ?: continue
            val client = HttpClientFactory.create("https://app.example/api") { token }
            val api = MailApi(client)
            // A failed fetch skips the account without touching its stored id, so the next run
            // compares against the same baseline. The client is closed either way.
            val newest = runCatching { api.list(folderKey = "inbox") }.also { client.close() }.getOrNull() ?: continue
            val latest = newest.firstOrNull() ?: continue

            val key = "last_seen_${account.name}"
            val lastSeen = prefs.getString(key, null)
            // The first run for an account only records a baseline, so mail already present never
            // triggers a notification.
            if (lastSeen == null) {
                prefs.edit().putString(key, latest.id).apply()
                continue
            }
            if (latest.id == lastSeen) continue

            // This relies on newest-first order: ids [e, d, c, b] with lastSeen c give [e, d] and
            // totalNew 2. If lastSeen is gone from the list, every entry counts, capped at 10.
            val newer = newest.takeWhile { it.id != lastSeen }.take(10)
            if (newer.isNotEmpty()) {
                val first = newer.first()
                MailNotifier.notifyNewMail(
                    context = ctx,
                    account = account.name,
                    sender = first.senderLabel,
                    subject = first.subject.ifBlank { ctx.getString(R.string.no_subject) },
                    totalNew = newer.size,
                )
            }
            prefs.edit().putString(key, latest.id).apply()
        }
        // Success is reported even when accounts were skipped, so retries happen only on the next
        // periodic run.
        return Result.success()
    }

    companion object {
        private const val UNIQUE_NAME = "new-mail-check"

        fun schedule(context: Context) {
            val work = PeriodicWorkRequestBuilder<NewMailWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                work,
            )
        }
    }
}
