/*
 * Shows a full-screen sign-in challenge prompt built from intent extras, and reports the user's
 * choice through respond. onCreate reads and checks the extras. It finishes at once when the
 * challenge id is missing or there are not exactly three numbers, and otherwise passes the parsed
 * values into a Compose tree. One remembered string state moves the screen from the device and
 * location check, to the number choice, to a pending reply, and then to a result message. Every
 * choice goes through the local answer function, which calls respond in lifecycleScope and closes
 * the activity shortly after the result.
 */
package com.velrevik.mail.notify

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.velrevik.core.auth.AppLocale
import com.velrevik.core.designsystem.VelrevikTheme
import com.velrevik.mail.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The number-matching prompt for a sign-in challenge.
 *
 * It first shows the account with the sign-in device and location, then asks the
 * user to tap the matching one of three numbers, and approves or denies on tap.
 */
class ChallengeActivity : ComponentActivity() {

    // Apply the in-app language override to the prompt.
    override fun attachBaseContext(newBase: Context) {
        // AppLocale.wrap runs before super receives the context, so resources resolved later,
        // including the stringResource calls below, use the wrapped context.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is called before super.onCreate, so the window is set up for edge-to-edge before
        // any content is attached.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Without a challenge id there is nothing to answer, so the activity closes and onCreate
        // returns before setContent.
        val challengeId = intent.getStringExtra("challengeId") ?: run { finish(); return }
        // Entries that are not integers are dropped rather than failing. For example, "12,47,83"
        // gives [12, 47, 83], "12,x,83" gives [12, 83], and a missing extra gives an empty list.
        val numbers = intent.getStringExtra("numbers").orEmpty()
            .split(",").mapNotNull { it.toIntOrNull() }
        // A missing account becomes an empty string, so the Text calls below always receive a
        // non-null value.
        val account = intent.getStringExtra("account").orEmpty()
        // Sign-in device + location context for the basics phase; the agent string
        // stands in for a missing device name.
        val device = intent.getStringExtra("device")
            ?.takeIf { it.isNotBlank() }
            ?: intent.getStringExtra("agent")?.takeIf { it.isNotBlank() }?.take(60)
        // Blank values count as absent, so the "from" row falls back to the no-location string
        // instead of showing empty text.
        val country = intent.getStringExtra("country")?.takeIf { it.isNotBlank() }
        val flag = intent.getStringExtra("flag")?.takeIf { it.isNotBlank() }
        // The number screen is laid out for exactly three circles, so two numbers, four numbers,
        // or an empty list all close the prompt.
        if (numbers.size != 3) { finish(); return }

        setContent {
            VelrevikTheme {
                // "confirm" = basics (who + device/location + verify); "ask" = the
                // number-matching step; "busy"/"done"/"failed" = in flight / result.
                var state by remember { mutableStateOf("confirm") }

                // A number tap sends that number, and both deny buttons send -1. The screen shown
                // afterwards depends only on whether respond reports success.
                fun answer(number: Int) {
                    // The state is set synchronously before the coroutine starts, so the next
                    // recomposition disables the number taps and the deny button.
                    state = "busy"
                    // lifecycleScope cancels this coroutine when the activity is destroyed. If the
                    // user leaves before respond returns, neither the result screen nor finish
                    // runs from here.
                    lifecycleScope.launch {
                        val ok = respond(account, challengeId, number)
                        state = if (ok) "done" else "failed"
                        // This keeps the result message visible for 1.2 seconds before the
                        // activity closes.
                        delay(1200)
                        finish()
                    }
                }

                Surface(Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 28.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // "busy" has no branch of its own and falls into else. While a reply is
                        // pending, the number screen stays visible with its controls disabled.
                        // This also happens after a deny from the "confirm" step.
                        when (state) {
                            "confirm" -> {
                                // Verify device + location first; the text button
                                // denies outright, the main button advances to the numbers.
                                Text(
                                    stringResource(R.string.challenge_question),
                                    style = MaterialTheme.typography.headlineSmall,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                )
                                Text(
                                    account,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.padding(top = 8.dp),
                                )
                                Spacer(Modifier.height(20.dp))
                                SignInDetail(
                                    label = stringResource(R.string.challenge_device),
                                    value = device ?: stringResource(R.string.challenge_unknown_device),
                                )
                                SignInDetail(
                                    label = stringResource(R.string.challenge_from),
                                    value = country?.let { if (flag != null) "$flag  $it" else it }
                                        ?: stringResource(R.string.challenge_no_location),
                                )
                                Spacer(Modifier.height(30.dp))
                                // This only changes local state. Nothing is sent until a number or
                                // deny is tapped on the next screen.
                                Button(
                                    onClick = { state = "ask" },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text(stringResource(R.string.challenge_yes)) }
                                Spacer(Modifier.height(8.dp))
                                // Denying here skips the number step entirely.
                                TextButton(
                                    onClick = { answer(-1) },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text(stringResource(R.string.challenge_no)) }
                            }
                            "done" -> BigMessage(stringResource(R.string.challenge_approved_title), stringResource(R.string.challenge_approved))
                            "failed" -> BigMessage(stringResource(R.string.challenge_denied_title), stringResource(R.string.challenge_denied))
                            else -> {
                                Text(
                                    stringResource(R.string.challenge_tap_number),
                                    style = MaterialTheme.typography.headlineSmall,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                )
                                Text(
                                    account,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.padding(top = 8.dp),
                                )
                                Spacer(Modifier.height(28.dp))
                                Text(
                                    stringResource(R.string.challenge_number_hint),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.Center,
                                )
                                Spacer(Modifier.height(22.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                                    // The circles appear in the order the numbers arrived in the
                                    // extra. Nothing here marks which one is correct.
                                    numbers.forEach { n ->
                                        Box(
                                            modifier = Modifier
                                                .size(84.dp)
                                                .clip(CircleShape)
                                                .background(MaterialTheme.colorScheme.primaryContainer)
                                                .clickable(enabled = state == "ask") {
                                                    answer(n)
                                                },
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            Text(
                                                n.toString(),
                                                fontSize = 28.sp,
                                                fontWeight = FontWeight.Bold,
                                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                            )
                                        }
                                    }
                                }
                                Spacer(Modifier.height(26.dp))
                                TextButton(
                                    onClick = { answer(-1) },
                                    enabled = state == "ask",
                                ) { Text(stringResource(R.string.challenge_no)) }
                            }
                        }
                    }
                }
            }
        }
    }
}
