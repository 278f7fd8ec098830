/*
 * Exercises the account panel through MainActivity, with AppHost serving the sample accounts.
 * openPanel launches the activity, waits for ANA's inbox and taps the button found by its accounts
 * description. The tests check that Manage opens sync settings and that choosing BO in the dialog
 * switches MailSession. They also check that adding an account switches only once a sign-in is
 * present on resume, and that the stored account's language sets the activity's locale.
 */
package com.velrevik.mail

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.mail.data.MailSession
import com.velrevik.stubs.AppHost
import com.velrevik.stubs.SampleData
import com.velrevik.stubs.ServicesStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import com.velrevik.core.accountpanel.R as PanelR

/** The account panel, the add-account round trip and the account's language, through MainActivity. */
@RunWith(AndroidJUnit4::class)
class AccountsTest : MainActivityTestBase() {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The scenario is returned so the caller can drive the activity's lifecycle afterwards.
     */
    private fun openPanel(): ActivityScenario<MainActivity> {
        val scenario = launch()
        compose.awaitText(ANA_INBOX)
        compose.onNodeWithContentDescription(app.getString(R.string.accounts_title)).performClick()
        return scenario
    }

    @Test
    fun panelManagesAndSwitchesAccounts() {
        AppHost.start()
        openPanel()
        compose.onNodeWithText(app.getString(PanelR.string.panel_manage_account)).performClick()
        assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The match is limited to nodes inside a dialog, so only the panel's entry for BO is
        // clicked.
        compose.onNode(hasText(BO) and hasAnyAncestor(isDialog())).performClick()
        compose.awaitText(BO_INBOX)
        assertEquals(BO, MailSession.accountEmail)
    }

    @Test
    fun addAccountAdoptsTheNewSignInOnlyOnReturn() {
        AppHost.start()
        // BO's system account is removed first, so the later signIn is what adds it back.
        AccountManager.get(app).removeAccountExplicitly(Account(BO, ServicesStandIn.ACCOUNT_TYPE))
        val scenario = openPanel()
        compose.onNodeWithText(app.getString(PanelR.string.panel_add_account)).performClick()
        scenario.onActivity { assertEquals(SIGN_IN, shadowOf(it).nextStartedActivityForResult.intent.component) }

        // Back without signing in: the stamp is unchanged, nothing is adopted.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // waitForIdle lets any work started by the resume settle before the check.
        compose.waitForIdle()
        assertEquals(ANA, MailSession.accountEmail)

        ServicesStandIn.signIn(SampleData.load().accounts.first { it.email == BO })
        // A second stop and resume cycle, now with BO signed in, is what leads to the switch.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.awaitText(BO_INBOX)
        assertEquals(BO, MailSession.accountEmail)
    }

    @Test
    fun accountLanguageIsApplied() {
        AppHost.start()
        // BO is preselected by writing the preference before launch. commit writes synchronously,
        // so the value is stored before the activity starts.
        app.getSharedPreferences("velrevik-mail", Context.MODE_PRIVATE).edit().putString("selected_account", BO).commit()
        val scenario = launch()
        // onActivity sets language synchronously on each poll, and the wait ends once the first
        // locale's language is de.
        compose.await {
            var language = ""
            scenario.onActivity { language = it.resources.configuration.locales[0].language }
            language == "de"
        }
    }
}
