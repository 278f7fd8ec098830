package com.velrevik.mail.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.velrevik.mail.MainActivity
import com.velrevik.mail.R

/** The new-mail notifications: their channel, the permission check and one notification per account. */
object MailNotifier {
    private const val CHANNEL_ID = "mail"

    /** Creates the "mail" channel; creating it again only updates its name and description. */
    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.channel_mail),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = context.getString(R.string.channel_mail_desc) }
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    /** POST_NOTIFICATIONS is a runtime permission only from API 33; below it the switch alone decides. */
    fun canNotify(context: Context): Boolean {
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return granted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Posts (or replaces) the account's notification on the channel [ensureChannel] made: the
     * count of new messages, the latest sender and subject, and a tap that opens the app. The
     * intent carries no pending extras: MainActivity acts on them only with a thread id, which
     * the caller does not give.
     */
    fun notifyNewMail(context: Context, account: String, sender: String, subject: String, totalNew: Int) {
        val open = PendingIntent.getActivity(
            context,
            account.hashCode(),
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_velrevik)
            .setContentTitle(context.resources.getQuantityString(R.plurals.new_email_count, totalNew, totalNew))
            .setContentText(context.getString(R.string.notif_latest, sender, subject))
            .setSubText(account)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(account.hashCode(), notification)
    }
}
