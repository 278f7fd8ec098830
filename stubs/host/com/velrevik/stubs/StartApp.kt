// The host's part of starting the app (not a test of it): Robolectric runs the real MainActivity,
// or ChallengeActivity with intent extras, with the real manifest and resources, against the stub
// mail server (MailServer, seeded from the sample file) and the Velrevik Services stand-in
// (ServicesStandIn); WorkManager starts through the manifest's start-up provider as on a device.
// When the app has settled, the screen goes to target/velrevik-start.png and its texts to stdout.
//
//   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
//     [-Dvelrevik.start.activity=main|challenge] [-Dvelrevik.start.setup=normal|no-services|no-account|no-token]
//     [-Dvelrevik.start.extras=key=value,key=value]   (a part without "=" continues the value before it)
package com.velrevik.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.velrevik.mail.MainActivity
import com.velrevik.mail.notify.ChallengeActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    private companion object {
        const val SPINNER = "(loading…)"
    }

    @Test
    fun start() {
        val which = System.getProperty("velrevik.start.activity", "main")
        val setup = System.getProperty("velrevik.start.setup", "normal")
        AppHost.serve(
            services = setup != "no-services",
            accounts = setup != "no-account",
            tokens = setup != "no-token",
        )
        try {
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            val context = ApplicationProvider.getApplicationContext<Context>()
            val activity = if (which == "challenge") ChallengeActivity::class.java else MainActivity::class.java
            val intent = Intent(context, activity)
            val extras = extras(System.getProperty("velrevik.start.extras").orEmpty())
            extras.forEach { (key, value) -> intent.putExtra(key, value) }
            println("velrevik-start: ${activity.simpleName}, setup $setup, extras $extras")
            // Animations off (the developer setting): a spinner that never stops would otherwise keep
            // Robolectric's looper busy for good.
            Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
            val controller = Robolectric.buildActivity(activity, intent).setup()
            var shown = emptyList<String>()
            // controller.get() is the current instance, also after a recreate (a language change).
            settle { if (controller.get().isFinishing) emptyList() else texts(controller.get()).also { shown = it } }
            if (controller.get().isFinishing) {
                println("velrevik-start: the activity closed at once")
            } else {
                capture(controller.get(), File("target/velrevik-start.png"))
                println("velrevik-start: screen written to target/velrevik-start.png; texts shown:")
                shown.forEach { println("  $it") }
            }
            val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            generateSequence { app.nextStartedActivity }.forEach { println("velrevik-start: started $it") }
        } finally {
            AppHost.stop()
        }
    }

    /** "a=1,b=2,3" → a=1, b=2,3. */
    private fun extras(spec: String): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        var last: String? = null
        for (part in spec.split(',').filter { it.isNotEmpty() }) {
            val key = part.substringBefore('=', "")
            if (key.isNotEmpty()) {
                result[key] = part.substringAfter('=')
                last = key
            } else if (last != null) {
                result[last] = result[last] + "," + part
            }
        }
        return result
    }

    /**
     * Runs the main looper and waits for the network until the screen stays the same for 3 s, or
     * for 10 s while a spinner shows (at most 60 s).
     */
    private fun settle(read: () -> List<String>) {
        val deadline = System.currentTimeMillis() + 60_000
        var last: List<String>? = null
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            val now = read()
            if (now != last) {
                last = now
                since = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - since > if (SPINNER in now) 10_000 else 3_000) {
                return
            }
        }
    }

    private fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        windows(activity).forEach { collect(it, out) }
        return out
    }

    /** The activity's window, then the windows over it (dialogs). */
    private fun windows(activity: Activity): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val names = global.getMethod("getViewRootNames").invoke(instance) as Array<String>
        val roots = names.map { global.getMethod("getRootView", String::class.java).invoke(instance, it) as View }
        val decor = activity.window.decorView
        return listOf(decor) + roots.filter { it !== decor && it.isShown }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun collect(view: View, out: MutableList<String>) {
        when (view) {
            is ViewRootForTest -> {
                // Robolectric runs no layout pass of its own here; the texts need one.
                view.measureAndLayoutForTest()
                val root = view.semanticsOwner.unmergedRootSemanticsNode
                walk(root, root.boundsInRoot, out)
            }
            is TextView -> if (view.isShown && view.text.isNotEmpty()) out += view.text.toString()
            is ViewGroup -> for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
        }
    }

    /** The texts of [node] and its children, leaving out what lies outside the window (a closed drawer). */
    private fun walk(node: SemanticsNode, window: Rect, out: MutableList<String>) {
        if (!node.boundsInRoot.overlaps(window)) return
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
        if (node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate) out += SPINNER
        node.children.forEach { walk(it, window, out) }
    }

    /** The activity's window with each dialog centred over it behind a dim. */
    private fun capture(activity: Activity, file: File) {
        val windows = windows(activity)
        val decor = windows.first()
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        for (dialog in windows.drop(1)) {
            canvas.drawColor(Color.argb(0x99, 0, 0, 0))
            canvas.save()
            canvas.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
