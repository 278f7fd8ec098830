package com.velrevik.mail.ui.thread

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.velrevik.core.designsystem.components.SkeletonBlock
import com.velrevik.core.model.EmailContent
import com.velrevik.mail.R
import com.velrevik.mail.data.ThemeMode
import com.velrevik.mail.data.ThemePreference

/**
 * Renders an email body in a WebView with JavaScript disabled.
 *
 * HTML mail is shown as sent on a white page unless darkening is applied.
 * Plain text is escaped and rendered with the app's theme colours; quoted
 * history can be shown or hidden with a button.
 */
@Composable
fun MessageBody(content: EmailContent, forceLight: Boolean = false) {
    // Parse once per body, not on every recomposition.
    val parts = remember(content.text) { splitQuoted(content.text.orEmpty()) }
    var showQuoted by remember { mutableStateOf(false) }
    var contentHeightPx by remember { mutableIntStateOf(0) }
    // Flipped by the probe only after the page's measured height stayed stable
    // for a few probes (or after a timeout); until then a skeleton shows and
    // the WebView is near-invisible.
    var revealed by remember { mutableStateOf(false) }

    val scheme = MaterialTheme.colorScheme
    val darkApplied = isSystemInDarkThemeApplied() && !forceLight
    val baseHtml = if (content.html != null) {
        content.html
    } else {
        val quoteColor = scheme.outline.toHex()
        buildTextHtml(parts, showQuoted, quoteColor)
    }
    val isHtmlMail = content.html != null
    // HTML mail keeps a white page unless darkening is applied; otherwise the
    // themed surface and text colours are used.
    val pageBg = if (isHtmlMail && !darkApplied) "#ffffff" else scheme.surface.toHex()
    val pageFg = if (isHtmlMail && !darkApplied) "#111111" else scheme.onSurface.toHex()
    // Before any measurement contentHeightPx is 0, so this keeps at least 48dp.
    val minHeight = with(LocalDensity.current) { contentHeightPx.toDp() }
        .coerceAtLeast(48.dp)
    // Fade the WebView in only once it is revealed, so the size animation
    // below reads as the email unfolding rather than starting from an empty box.
    val alpha by animateFloatAsState(if (revealed) 1f else 0f, label = "body-alpha")

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Animates its height between the skeleton and the WebView's measured
        // height instead of reflowing instantly.
        Box(Modifier.fillMaxWidth().animateContentSize(), contentAlignment = Alignment.TopStart) {
            // Placeholder until the body has a stable height.
            if (!revealed) {
                SkeletonBlock(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .height(140.dp),
                )
            }

            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                        // With JavaScript off, the page height can only be read through
                        // contentHeight, which is why the probe polls it.
                        settings.javaScriptEnabled = false
                        settings.loadWithOverviewMode = true
                        settings.useWideViewPort = false
                        isVerticalScrollBarEnabled = false
                        isNestedScrollingEnabled = false
                        // Transparent so the surface behind shows through until
                        // the page paints.
                        setBackgroundColor(Color.Transparent.toArgb())
                        // Runs only in the factory, so darkening is fixed when the view is
                        // created.
                        applyDarkening(this, darkApplied)
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView, url: String?) {
                                // The page's height may still change after
                                // onPageFinished (e.g. images loading). Probe it
                                // repeatedly, publish the height only on real
                                // changes, and reveal once it has stayed stable
                                // for a few probes or after a timeout.
                                var stable = 0
                                var last = 0
                                var ticks = -1
                                val probe = object : Runnable {
                                    override fun run() {
                                        // contentHeight is in CSS pixels, so it is scaled by
                                        // density to get device pixels. For example, 800 × 2.75
                                        // gives 2200 px. The result is capped at 200_000 px.
                                        val h = (view.contentHeight * view.resources
                                            .displayMetrics.density).toInt()
                                            .coerceAtMost(200_000)
                                        // Writes state only on a real change, so unchanged probes
                                        // do not trigger recomposition. A zero reading never
                                        // overwrites a known height.
                                        if (h > 0 && h != contentHeightPx) contentHeightPx = h
                                        // Counts consecutive equal non-zero readings. stable
                                        // reaches 3 only after four identical heights in a row.
                                        // Any change or a zero resets it.
                                        stable = if (h == last && h > 0) stable + 1 else 0
                                        last = h
                                        if (!revealed && (stable >= 3 || ticks >= 12)) {
                                            // Require several unchanged probes,
                                            // otherwise late growth pushes the
                                            // layout again.
                                            revealed = true
                                        }
                                        // ticks starts at -1 and is compared before it increments,
                                        // so the probe runs 32 times, about 3.1 s in all. The
                                        // ticks >= 12 fallback reveals on the 14th run, about 1.3
                                        // s after the first.
                                        if (ticks++ < 30) view.postDelayed(this, 100)
                                    }
                                }
                                // The first probe runs as soon as the view's message queue reaches
                                // it, with no delay.
                                view.post(probe)
                            }

                            // Links open in an external app; the WebView itself
                            // never navigates.
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest,
                            ): Boolean {
                                // Failures from startActivity are swallowed, for example when no
                                // app handles the URL, so a tap on an unopenable link does
                                // nothing.
                                runCatching {
                                    view.context.startActivity(
                                        Intent(Intent.ACTION_VIEW, request.url)
                                    )
                                }
                                // Always true, so the WebView never loads the link itself, even
                                // when starting the activity failed.
                                return true
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp)
                    .height(if (revealed) minHeight else 1.dp)
                    .alpha(alpha),
                update = { webView ->
                    val doc = """
                    <html><head><meta name="viewport" content="width=device-width, initial-scale=1">
                    <style>
                      body{font-family:sans-serif;margin:14px 16px;line-height:1.55;font-size:15px;word-break:break-word;background:$pageBg;color:$pageFg}
                      img{max-width:100%;height:auto}
                      a{color:#e0612a}
                      pre,tt{white-space:pre-wrap}
                    </style>
                    </head><body>$baseHtml</body></html>
                """.trimIndent()
                    // Reload only when the page changes (its content or its colours), and hide
                    // the body again until the new page has been measured.
                    if (webView.tag != doc) {
                        webView.tag = doc
                        // Drops the previous body's height, so minHeight falls back to 48dp until
                        // the new page is measured.
                        contentHeightPx = 0
                        revealed = false
                        // With a null base URL, relative links and images have nothing to resolve
                        // against.
                        webView.loadDataWithBaseURL(null, doc, "text/html", "utf-8", null)
                    }
                },
            )
        }

        // The toggle exists only for plain-text mail with quoted history; HTML mail is never
        // split.
        if (content.html == null && parts.quoted != null) {
            TextButton(onClick = { showQuoted = !showQuoted }) {
                Text(
                    stringResource(
                        if (showQuoted) R.string.thread_hide_quoted
                        else R.string.thread_show_quoted
                    )
                )
            }
        }
    }
}

/**
 * Applies darkening without JavaScript: algorithmic darkening where the
 * WebView supports it, otherwise forced dark.
 */
private fun applyDarkening(webView: WebView, darkApplied: Boolean) {
    // A freshly created WebView has no darkening set, so there is nothing to turn off.
    if (!darkApplied) return
    when {
        // Algorithmic darkening is preferred. If neither feature is supported, the page stays
        // undarkened.
        WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING) ->
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.settings, true)
        WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) ->
            WebSettingsCompat.setForceDark(
                webView.settings,
                WebSettingsCompat.FORCE_DARK_ON,
            )
    }
}

/**
 * The in-app selection defines the effective dark state; only SYSTEM follows
 * the device setting.
 */
@Composable
private fun isSystemInDarkThemeApplied(): Boolean =
    when (ThemePreference.mode) {
        // Only SYSTEM follows the device; LIGHT and DARK override it.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

/**
 * Masks off alpha, so translucent colours are written opaque. 0xFF1C1B1F becomes "#1C1B1F".
 */
private fun Color.toHex(): String = "#%06X".format(toArgb() and 0xFFFFFF)

/** Main text and quoted history of a plain-text mail. */
private data class TextParts(val main: String, val quoted: String?)

/**
 * Splits main text from quoted history, starting at the first line that begins
 * with ">" or is an "On ... wrote:" header.
 */
private fun splitQuoted(text: String): TextParts {
    val lines = text.lines()
    // A ">" counts after leading whitespace. A header line needs 4 to 80 characters between "On "
    // and "wrote:".
    val cut = lines.indexOfFirst { line ->
        line.trimStart().startsWith(">") ||
            line.trim().matches(Regex("^On .{4,80}wrote:\\s*$"))
    }
    // cut is -1 when no line matches, so the whole text is main and quoted is null. It is 0 when
    // the first line already matches, so main is empty and everything is quoted. For "hi\n> x",
    // cut is 1, main is "hi" and quoted is "> x".
    if (cut <= 0) return if (cut == 0) TextParts("", text) else TextParts(text, null)
    return TextParts(
        lines.take(cut).joinToString("\n").trimEnd(),
        lines.drop(cut).joinToString("\n"),
    )
}

private fun buildTextHtml(parts: TextParts, showQuoted: Boolean, quoteColor: String): String {
    val main = escapeText(parts.main)
    // Collapsed quoted history is left out of the HTML entirely rather than hidden with CSS.
    // Toggling it therefore changes baseHtml and reloads the page.
    return if (parts.quoted != null && showQuoted) {
        main + "<blockquote style=\"margin:12px 0 0;padding:2px 0 2px 12px;" +
            "border-left:2px solid $quoteColor;color:$quoteColor\">" +
            escapeText(parts.quoted) + "</blockquote>"
    } else {
        main
    }
}

/**
 * "&" must be replaced first; otherwise the "&" inside "&lt;" and "&gt;" would be escaped again.
 * "a<b & c" becomes "a&lt;b &amp; c".
 */
private fun escapeText(text: String): String =
    text.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\n", "<br>")
