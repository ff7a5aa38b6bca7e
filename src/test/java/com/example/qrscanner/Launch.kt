package com.example.qrscanner

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric as Android does, left out of the test run:
 * `mvn -B -q test -Dtest=Launch -Dcamera.frames=IMAGE_OR_FOLDER`. The user allows the camera at the
 * prompt, the stand-in camera shows the images that camera.frames names, and the result line is
 * tapped once they are read.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).lastRequestedPermission?.let { request ->
            shadowOf(activity).grantPermissions(Manifest.permission.CAMERA)
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        val resultText = activity.findViewById<TextView>(R.id.resultText)
        var shown = ""
        var changed = System.currentTimeMillis()
        while (System.currentTimeMillis() - changed < 2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (resultText.text.toString() != shown) {
                shown = resultText.text.toString()
                changed = System.currentTimeMillis()
            }
            Thread.sleep(10)
        }
        println("Result line: $shown")
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }

        val toasts = ShadowToast.shownToastCount()
        shadowOf(activity).clearNextStartedActivities()
        resultText.performClick()
        shadowOf(activity).nextStartedActivity?.let { println("Opened: ${it.action} ${it.data ?: ""} ${it.type ?: ""}") }
        if (ShadowToast.shownToastCount() > toasts) println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.primaryClip?.let { println("Clipboard: ${it.getItemAt(0).text}") }
    }
}
