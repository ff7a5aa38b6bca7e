/*
 * Drives MainActivity under Robolectric with QR codes fed in as camera frames. Each test points
 * the camera.frames property at images that qrFrames writes, optionally grants the camera, builds
 * the activity, and then pumps the main looper with waitUntil until the result line shows what the
 * analyzer and scanner threads decoded. CountingVibrator tallies vibrations. A tap on the result
 * line is judged by the next started intent, the clipboard and the latest toast. camera.frames,
 * the vibration count and granted permissions are process-wide, so start sets them again before
 * each activity is built.
 */
package com.example.qrscanner

import android.Manifest
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.camera.view.PreviewView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemVibrator
import org.robolectric.shadows.ShadowToast

/** Writes one QR code image a value, in name order, to a new folder. */
fun qrFrames(vararg values: String): File {
    // A fresh temporary folder per call keeps frames from earlier calls out of the scan.
    val folder = Files.createTempDirectory("frames").toFile()
    values.forEachIndexed { i, value ->
        val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            // Set modules become black and the rest white, so the luminance the camera derives
            // from each pixel is 0 or 255.
            image.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        }
        // Files are named 0.png, 1.png and so on, so the index sets the order in which they are
        // shown.
        ImageIO.write(image, "png", File(folder, "$i.png"))
    }
    return folder
}

/** Runs the main looper while the camera and scanner threads work, until [done] holds. */
fun waitUntil(what: String, done: () -> Boolean) {
    // The limit is ten seconds of wall time, not looper time, because decoding runs on real
    // background threads.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Fails the test with an IllegalStateException that names what never arrived.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Runs the tasks that the background threads posted to the main thread, which is where the
        // result line changes.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.CountingVibrator::class])
class MainActivityTest {

    /** Counts the app's vibrations. */
    @Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
    class CountingVibrator : ShadowSystemVibrator() {
        /**
         * Intercepts the vibrate overload for API 26 and later, which receives the effect and
         * attributes.
         */
        @Implementation(minSdk = 26)
        override fun vibrate(uid: Int, opPkg: String?, effect: Any?, reason: String?, attributes: Any?) {
            // The count lives in the companion, so every shadow instance adds to one total, which
            // start resets.
            count++
            super.vibrate(uid, opPkg, effect, reason, attributes)
        }

        companion object {
            var count = 0
        }
    }

    private fun start(frames: File?, grant: Boolean = true): ActivityController<MainActivity> {
        // A null folder becomes an empty path, which names no image file, so no camera can be
        // bound.
        System.setProperty("camera.frames", frames?.path ?: "")
        CountingVibrator.count = 0
        // Granting on the application before the build lets the activity find the permission at
        // launch, so it does not prompt.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun MainActivity.result() = findViewById<TextView>(R.id.resultText).text.toString()

    private fun scan(value: String): MainActivity {
        val activity = start(qrFrames(value)).get()
        // The pointing hand appears once a decoded code is shown with its tap hint, as in the
        // expected line further down.
        waitUntil(value) { activity.result().contains("👆") }
        return activity
    }

    private fun tap(activity: MainActivity): Intent? {
        activity.findViewById<TextView>(R.id.resultText).performClick()
        // Null when the tap started nothing; reading it also removes it, so each tap sees only its
        // own intent.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun launchShowsPreviewAndScanInstruction() {
        // With no permission and no frames, only the initial layout and text are checked.
        val activity = start(null, grant = false).get()
        assertNotNull(activity.findViewById<PreviewView>(R.id.previewView))
        assertEquals(activity.getString(R.string.scan_instruction), activity.result())
    }

    @Test
    fun cameraPermissionIsAskedAndARefusalIsToasted() {
        val activity = start(qrFrames("https://example.com"), grant = false).get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertEquals("Camera permission is required", ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.scan_instruction), activity.result())
    }

    @Test
    fun cameraPermissionGrantedAtThePromptStartsTheCamera() {
        val activity = start(qrFrames("https://example.com"), grant = false).get()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA)
        // 0 is PackageManager.PERMISSION_GRANTED, after which the camera must start and decode the
        // frame.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        waitUntil("the scan") { activity.result().contains("https://example.com") }
    }

    @Test
    fun noCameraIsToasted() {
        // The path does not exist, so ProcessCameraProvider finds no image and bindToLifecycle
        // throws; the activity must report this with a toast.
        start(File("no-such-frames"))
        assertEquals("Camera failed to start", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aNewCodeVibratesAndShowsItsKindAndTheSameCodeAgainChangesNothing() {
        // The frames are two equal codes and then a different one, so a count of two means the
        // repeat was ignored.
        val activity = start(qrFrames("https://example.com", "https://example.com", "Hallo")).get()
        waitUntil("the second code") { activity.result().contains("Hallo") }
        assertEquals(2, CountingVibrator.count)

        // A new activity resets the count, so the one vibration here belongs to this single scan.
        val first = scan("https://example.com")
        assertEquals(1, CountingVibrator.count)
        assertEquals("🌐 WEBSITE\nhttps://example.com\n\n👆 Tik om te openen", first.result())
    }

    @Test
    fun kindsAreToldApart() {
        mapOf(
            "WIFI:S:Thuis;T:WPA;P:geheim;;" to "📶 WIFI\nThuis",
            "+31 (0)20-1234567" to "📞 TELEFOON\n+31 (0)20-1234567",
            "https://wa.me/31612345678" to "💬 WHATSAPP",
            "jan@example.com" to "📧 EMAIL\njan@example.com",
            "BEGIN:VCARD\nFN:Jan\nEND:VCARD" to "👤 CONTACT",
            "Hallo wereld" to "📝 TEKST\nHallo wereld",
        ).forEach { (value, shown) ->
            val result = scan(value).result()
            // Only the start is compared, because some kinds show further lines after the heading.
            assertTrue("$value shows $result", result.startsWith(shown))
        }
    }

    @Test
    fun tappingOpensWhatTheCodeNames() {
        // Before any code is read, a tap starts nothing.
        assertNull(tap(start(null).get()))

        mapOf(
            "https://example.com" to Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")),
            "mailto:jan@example.com" to Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:jan@example.com")),
            "tel:+31201234567" to Intent(Intent.ACTION_DIAL, Uri.parse("tel:+31201234567")),
            "WIFI:S:Thuis;T:WPA;P:geheim;;" to Intent(Settings.ACTION_WIFI_SETTINGS),
        ).forEach { (value, expected) ->
            val started = tap(scan(value))!!
            // The value doubles as the failure message and names which code went wrong.
            assertEquals(value, expected.action, started.action)
            assertEquals(value, expected.data, started.data)
        }

        val text = scan("Hallo wereld")
        // Plain text starts no activity but is copied, with a toast.
        assertNull(tap(text))
        val clipboard = text.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Hallo wereld", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Tekst gekopieerd naar clipboard", ShadowToast.getTextOfLatestToast())

        // Registers one activity for ACTION_INSERT on the contact directory type. With
        // checkActivities on, only intents that a registered activity resolves can start, so the
        // vCard tap succeeds through this entry alone.
        val contacts = ComponentName("contacts", "contacts.Editor")
        shadowOf(text.packageManager).addActivityIfNotPresent(contacts)
        shadowOf(text.packageManager).addIntentFilterForActivity(contacts,
            IntentFilter(Intent.ACTION_INSERT, "vnd.android.cursor.dir/contact").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals(Intent.ACTION_INSERT, tap(scan("BEGIN:VCARD\nFN:Jan\nEND:VCARD"))?.action)
        assertEquals("Contact app geopend. Voeg contact handmatig toe.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTapThatNoAppCanOpenIsToasted() {
        // Nothing is registered here, so every start fails and the app must report it with a
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        tap(scan("https://example.com"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kan actie niet uitvoeren: "))
        // A WhatsApp link gets its own message rather than the generic one.
        tap(scan("https://wa.me/31612345678"))
        assertEquals("WhatsApp niet geïnstalleerd", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun destroyingTheActivityStopsTheCamera() {
        System.setProperty("camera.frames", qrFrames("eerste", "tweede").path)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The activity is built without resume, so the test moves through the lifecycle step by
        // step.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        // Lets the camera deliver its first frame while the activity is started.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        // Stopping drops the activity below STARTED, so ProcessCameraProvider withholds the second
        // frame even after the first is closed.
        controller.stop()
        waitUntil("the first frame") { activity.result().contains("eerste") }
        // After destroy, the second frame must still never be shown.
        controller.destroy()
        // About a quarter second of looper turns gives any late frame time to appear before the
        // check.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertTrue(activity.result().contains("eerste"))
    }
}
