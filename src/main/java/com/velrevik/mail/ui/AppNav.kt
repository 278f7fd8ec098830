/*
 * Hosts the app's screen navigation: a NavHost that starts at the inbox and has routes for a
 * thread view and a composer, each reading its arguments back from the back-stack entry. The inbox
 * pushes thread and compose routes, and the thread screen pushes a reply compose route. The thread
 * and compose screens both leave by popping the back stack. An optional initial thread id is
 * opened once on top of the inbox and then reported back as consumed.
 */
package com.velrevik.mail.ui

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.velrevik.mail.ui.composer.ComposeScreen
import com.velrevik.mail.ui.inbox.InboxScreen
import com.velrevik.mail.ui.thread.ThreadScreen

@Composable
fun AppNav(
    onSwitchAccount: (String) -> Unit,
    onAddAccount: () -> Unit,
    onManageAccounts: () -> Unit,
    initialThread: String? = null,
    onInitialThreadConsumed: () -> Unit = {},
) {
    val controller = rememberNavController()
    // Keyed on initialThread, so this runs on first composition and again whenever the value
    // changes; a null value does nothing.
    LaunchedEffect(initialThread) {
        if (initialThread != null) {
            controller.navigate(Routes.thread(initialThread, null))
            // This lets the caller reset the value to null. Passing the same id again afterwards
            // then counts as a change and reopens the thread.
            onInitialThreadConsumed()
        }
    }
    // Going forward slides the new screen in from a full width to the right while the old one
    // moves a quarter width left (-270 px on a 1080 px host). Popping mirrors this.
    NavHost(
        navController = controller,
        startDestination = Routes.INBOX,
        enterTransition = { slideInHorizontally { it } + fadeIn() },
        exitTransition = { slideOutHorizontally { -it / 4 } + fadeOut() },
        popEnterTransition = { slideInHorizontally { -it / 4 } + fadeIn() },
        popExitTransition = { slideOutHorizontally { it } + fadeOut() },
    ) {
        composable(Routes.INBOX) {
            InboxScreen(
                onOpenThread = { id, account ->
                    controller.navigate(Routes.thread(id, account))
                },
                onCompose = { controller.navigate(Routes.compose()) },
                onSwitchAccount = onSwitchAccount,
                onAddAccount = onAddAccount,
                onManageAccounts = onManageAccounts,
            )
        }
        composable(
            route = Routes.THREAD,
            arguments = listOf(
                navArgument("threadId") { type = NavType.StringType },
                navArgument("account") {
                    type = NavType.StringType
                    // The account is optional. An empty default stands for no account and is
                    // turned back into null when read below.
                    defaultValue = ""
                },
            ),
        ) { entry ->
            val threadId = entry.arguments?.getString("threadId").orEmpty()
            val account = entry.arguments?.getString("account").orEmpty().ifEmpty { null }
            ThreadScreen(
                threadId = threadId,
                account = account,
                onBack = { controller.popBackStack() },
                onReply = { replyTo, replySubject, replyThread, inReplyTo ->
                    controller.navigate(
                        Routes.compose(replyTo, replySubject, replyThread, account, inReplyTo),
                    )
                },
            )
        }
        composable(
            route = Routes.COMPOSE,
            arguments = listOf(
                navArgument("to") { type = NavType.StringType; defaultValue = "" },
                navArgument("subject") { type = NavType.StringType; defaultValue = "" },
                navArgument("threadId") { type = NavType.StringType; defaultValue = "" },
                navArgument("account") { type = NavType.StringType; defaultValue = "" },
                navArgument("parent") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { entry ->
            val to = entry.arguments?.getString("to").orEmpty()
            val subject = entry.arguments?.getString("subject").orEmpty()
            // Fields left out of the route arrive as empty strings and become null here. A fresh
            // compose from the inbox therefore has no thread, account or parent message.
            val threadId = entry.arguments?.getString("threadId").orEmpty().ifEmpty { null }
            val account = entry.arguments?.getString("account").orEmpty().ifEmpty { null }
            val parent = entry.arguments?.getString("parent").orEmpty().ifEmpty { null }
            ComposeScreen(
                initialTo = to,
                initialSubject = subject,
                threadId = threadId,
                account = account,
                parentMessageId = parent,
                onDone = { controller.popBackStack() },
            )
        }
    }
}
