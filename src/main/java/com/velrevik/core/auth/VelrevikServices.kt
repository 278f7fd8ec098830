package com.velrevik.core.auth

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

/** The Velrevik Services app, which holds the accounts and signs users in. */
object VelrevikServices {
    private const val PACKAGE = "com.velrevik.services"
    private const val SIGN_IN_ACTIVITY = "com.velrevik.services.SignInActivity"

    fun isInstalled(context: Context): Boolean =
        try {
            context.packageManager.getPackageInfo(PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /** Opens the page at [url]; [newTask] is for callers that are not an activity. */
    fun openListing(context: Context, newTask: Boolean, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** The services app's sign-in screen; it adds or refreshes an account and returns. */
    fun signInIntent(): Intent = Intent().setClassName(PACKAGE, SIGN_IN_ACTIVITY)

    fun deviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
}
