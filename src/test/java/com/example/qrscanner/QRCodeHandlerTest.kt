/*
 * Checks QRCodeHandler on a plain Robolectric activity. Each kind of text must start its matching
 * intent. When no app can take it, the text is copied to the clipboard with a toast; for WiFi a
 * readable summary is copied instead. handle builds a new handler for each call, and assertCopied
 * checks that nothing started, what was copied and the last toast.
 */
package com.example.qrscanner

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QRCodeHandlerTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own activity and clipboard.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun handle(text: String) = QRCodeHandler(activity).handleQRCode(text)

    private fun clipboardText() =
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text

    private fun assertCopied(text: String, toast: String) {
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(text, clipboardText())
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun eachKindStartsItsApp() {
        // A bare email address becomes a mailto URI, and a bare number becomes a tel URI with its
        // spaces kept.
        mapOf(
            "sms:+31612345678" to (Intent.ACTION_SENDTO to "sms:+31612345678"),
            "mailto:jan@example.com" to (Intent.ACTION_SENDTO to "mailto:jan@example.com"),
            "tel:+31201234567" to (Intent.ACTION_DIAL to "tel:+31201234567"),
            "https://example.com" to (Intent.ACTION_VIEW to "https://example.com"),
            "WIFI:S:Thuis;T:WPA;P:geheim;;" to (Intent.ACTION_VIEW to "WIFI:S:Thuis;T:WPA;P:geheim;;"),
            "jan@example.com" to (Intent.ACTION_SENDTO to "mailto:jan@example.com"),
            "+31 20 123 4567" to (Intent.ACTION_DIAL to "tel:+31 20 123 4567"),
        ).forEach { (text, expected) ->
            handle(text)
            val started = shadowOf(activity).nextStartedActivity
            // Comparing action and data as one pair shows both in a single failure message,
            // labelled with the text.
            assertEquals(text, expected, started.action to started.data.toString())
        }
        // Every start succeeded, so nothing was copied.
        assertNull(clipboardText())
    }

    @Test
    fun aStartThatFailsCopiesTheText() {
        // From here on, a start with no resolving activity fails, which sends the handler to its
        // copy fallback.
        shadowOf(activity.application).checkActivities(true)
        handle("sms:+31612345678")
        assertCopied("sms:+31612345678", "Fout bij openen SMS - gekopieerd naar clipboard")

        handle("WIFI:S:Thuis;T:WPA;P:geheim;;")
        // WiFi is copied as a readable summary, not as the raw code.
        assertCopied("WiFi Netwerk:\nNaam: Thuis\nWachtwoord: geheim\nBeveiliging: WPA", "WiFi info gekopieerd naar clipboard")
    }

    @Test
    fun aLocationOpensAMapsAppOrIsCopied() {
        // checkActivities is off here, yet with no maps app resolving geo the handler copies the
        // text itself.
        handle("geo:52.37,4.89")
        assertCopied("geo:52.37,4.89", "Geen kaarten app gevonden - gekopieerd naar clipboard")

        // Registering one activity for this exact geo intent gives the handler a maps app that
        // resolves.
        val maps = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "maps"; name = "Maps" } }
        shadowOf(activity.packageManager)
            .addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:52.37,4.89")), maps)
        handle("geo:52.37,4.89")
        assertEquals(Uri.parse("geo:52.37,4.89"), shadowOf(activity).nextStartedActivity.data)
        assertEquals("Kaarten app geopend", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherTextIsCopied() {
        handle("Hallo wereld")
        assertCopied("Hallo wereld", "Tekst gekopieerd naar clipboard")
    }
}
