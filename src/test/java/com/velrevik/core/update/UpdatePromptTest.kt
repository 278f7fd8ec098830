/*
 * Drives MainActivity under Robolectric with an AppHost server whose sample data include an update
 * offer. One test follows the install button to the ACTION_VIEW installer intent and reads the
 * downloaded package back through the FileProvider. Another serves a copy of the data whose
 * versionCode equals the build's, so no prompt may appear. A third makes the package download fail
 * and expects the failure text.
 */
package com.velrevik.core.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.OpenableColumns
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.mail.BuildConfig
import com.velrevik.mail.MainActivityTestBase
import com.velrevik.mail.await
import com.velrevik.mail.awaitText
import com.velrevik.mail.data.MailSession
import com.velrevik.stubs.AppHost
import com.velrevik.stubs.MailServer
import com.velrevik.stubs.SampleData
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The prompt as MainActivity draws it over the ready shell (BuildConfig.SELF_UPDATE). */
@RunWith(AndroidJUnit4::class)
class UpdatePromptTest : MainActivityTestBase() {
    // Effects run on the test's thread, as they run on the main thread in the app. On the rule's default
    // (unconfined) dispatcher the update check could resume on a network thread, and its offer might not recompose.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is the offer from the sample data; the !! fails at once if the data carry none.
     */
    private val update = SampleData.load().update!!
    private lateinit var server: MailServer
    /**
     * Only sameVersionShowsNothing sets this, so tearDown closes it only when that test made one.
     */
    private var sameVersion: MailServer? = null

    @Before
    fun setUp() {
        server = AppHost.start()
    }

    @After
    fun tearDown() {
        sameVersion?.close()
    }

    /**
     * This collects all matching nodes, so a text shown more than once still counts and a missing
     * text does not throw.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String) = compose.await { shows(text) }

    /**
     * The offer text is the update_ready string formatted with the offered version name.
     */
    private fun offerShown() = await(app.getString(R.string.update_ready, update.versionName))

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        launch()
        offerShown()
        compose.onNodeWithText(app.getString(R.string.update_install)).performClick()

        var installer: Intent? = null
        // Each poll drains the started activities and skips intents that are not VIEW. The ?:
        // keeps an installer found in an earlier poll.
        compose.await {
            installer = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_VIEW } ?: installer
            installer != null
        }
        val intent = installer!!
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.velrevik.mail.updates", intent.data!!.authority)
        // Masking with the flag checks only that read permission is granted, whatever other flags
        // are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The manifest's provider maps that URI to the package downloaded into cacheDir/updates/.
        val info = app.packageManager.resolveContentProvider("com.velrevik.mail.updates", PackageManager.GET_META_DATA)
        // A FileProvider built from the manifest's provider info resolves the content URI that the
        // app handed out.
        val provider = Robolectric.buildContentProvider(FileProvider::class.java).create(info).get()
        val name = provider.query(intent.data!!, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        // The file must hold exactly the package text the server served.
        assertEquals(update.packageText, File(app.cacheDir, "updates/$name").readText())
    }

    @Test
    fun sameVersionShowsNothing() {
        // The shared host is stopped so that its port can be taken by a server whose offer matches
        // the installed version.
        AppHost.stop()
        val data = SampleData.load()
        sameVersion = MailServer(data.copy(update = update.copy(versionCode = BuildConfig.VERSION_CODE))).apply {
            // The port is the part of the velrevik.api property after its last colon.
            start(System.getProperty("velrevik.api")!!.substringAfterLast(':').toInt())
        }
        launch()
        compose.await { MailSession.accountEmail != null }
        // Waiting for the newest inbox subject shows that the inbox has loaded before the test
        // checks that no prompt appears.
        val newest = sameVersion!!.messages(MailSession.accountEmail!!).filter { it.folder == "inbox" }.maxBy { it.date }
        compose.awaitText(newest.subject)
        // The check runs beside the inbox's own requests; give it time to come back.
        assertFalse(runCatching { compose.waitUntil(1_500) { shows(app.getString(R.string.update_title)) } }.isSuccess)
    }

    @Test
    fun failedDownloadShowsFailed() {
        // The next request to update/package answers with a 500, so the install click ends in
        // failure.
        server.failNext("update/package", 500)
        launch()
        offerShown()
        compose.onNodeWithText(app.getString(R.string.update_install)).performClick()
        await(app.getString(R.string.update_failed))
    }
}
