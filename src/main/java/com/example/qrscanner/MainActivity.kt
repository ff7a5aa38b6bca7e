/*
 * Shows a back-camera preview, runs ML Kit barcode detection on each analysis frame, and turns the
 * newest decoded value into a labelled summary that the user can tap to act on. onCreate checks
 * the camera permission, directly or through the launcher, before startCamera binds a Preview and
 * an ImageAnalysis. The nested analyzer runs on cameraExecutor and passes each raw value to
 * updateScanResult on the main thread; that method stores it in lastScannedValue and labels it
 * with analyzeQRContent. A tap calls handleScanResult with that stored value; it classifies the
 * text again in a closely matching order and either launches an intent or copies the text to the
 * clipboard. onDestroy shuts down the executor and closes the scanner.
 */
package com.example.qrscanner

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService

class MainActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var resultText: TextView
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var vibrator: Vibrator
    /**
     * Holds the most recent distinct scan and starts empty, so a tap before any scan does nothing,
     * because handleScanResult returns early on an empty string.
     */
    private var lastScannedValue: String = ""
    /**
     * Kept only so that onDestroy can close the ML Kit client; startCamera reassigns it each time
     * it builds an analyzer.
     */
    private var qrCodeAnalyzer: QRCodeAnalyzer? = null

    /**
     * Registered as a field initializer, so the registration happens before the activity is
     * started, as the Activity Result API requires.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            startCamera()
        } else {
            Toast.makeText(this, "Camera permission is required", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        previewView = findViewById(R.id.previewView)
        resultText = findViewById(R.id.resultText)
        // A single thread means frames are analysed one at a time, off the main thread; onDestroy
        // shuts it down.
        cameraExecutor = Executors.newSingleThreadExecutor()
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // The listener reads lastScannedValue when the tap happens, not when the listener is set,
        // so it always acts on the newest scan.
        resultText.setOnClickListener {
            handleScanResult(lastScannedValue)
        }

        checkCameraPermission()
    }

    private fun checkCameraPermission() {
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> {
                startCamera()
            }
            else -> {
                requestPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The listener runs on the main executor after the provider future completes, so get()
        // returns without blocking.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)

            // With the default ImageAnalysis settings CameraX keeps only the latest frame and
            // delivers no new one until the analyzer closes its ImageProxy.
            val imageAnalyzer = ImageAnalysis.Builder()
                .build()
                .also {
                    // runOnUiThread keeps the view update on the main thread, whichever thread the
                    // ML Kit callback arrives on.
                    it.setAnalyzer(cameraExecutor, QRCodeAnalyzer { result ->
                        runOnUiThread {
                            updateScanResult(result)
                        }
                    }.also { analyzer -> qrCodeAnalyzer = analyzer })
                }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Clears any use cases already bound to the process-wide provider, so the bind
                // below starts from a clean set; binding to this lifecycle starts and stops the
                // camera with the activity.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageAnalyzer
                )
            } catch (e: Exception) {
                Toast.makeText(this, "Camera failed to start", Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun updateScanResult(value: String) {
        // The analyzer reports the same code on every frame while it stays in view. Without this
        // check the phone would vibrate continuously; for example, thirty frames of code A give
        // one update, while scanning A, then B, then A again gives three.
        if (value == lastScannedValue) return

        lastScannedValue = value
        
        // Trilling als feedback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A 200 ms one-shot pulse; the amplitude uses the 1 to 255 scale of createOneShot, so
            // 5 gives a very weak vibration.
            vibrator.vibrate(VibrationEffect.createOneShot(200, 5))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(200)
        }

        // Bepaal type QR-code en toon aangepaste tekst
        val (type, displayText) = analyzeQRContent(value)
        // Shows the label, the summary text and a tap hint on separate lines.
        resultText.text = "$type\n$displayText\n\n👆 Tik om te openen"
    }

    private fun analyzeQRContent(content: String): Pair<String, String> {
        val trimmed = content.trim()
        
        return when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> {
                when {
                    trimmed.contains("wa.me/") || trimmed.contains("whatsapp.com") -> 
                        "💬 WHATSAPP" to trimmed
                    trimmed.contains("youtube.com") || trimmed.contains("youtu.be") -> 
                        "📺 YOUTUBE" to trimmed
                    trimmed.endsWith(".pdf", ignoreCase = true) -> 
                        "📄 PDF" to trimmed
                    isImageUrl(trimmed) -> 
                        "🖼️ AFBEELDING" to trimmed
                    else -> 
                        "🌐 WEBSITE" to trimmed
                }
            }
            trimmed.startsWith("mailto:") -> "📧 EMAIL" to trimmed.removePrefix("mailto:")
            isEmail(trimmed) -> "📧 EMAIL" to trimmed
            // For "smsto:0612" the first removePrefix changes nothing, because the text does not
            // start with "sms:", and the second leaves "0612".
            trimmed.startsWith("sms:") || trimmed.startsWith("smsto:") -> 
                "💬 SMS" to trimmed.removePrefix("sms:").removePrefix("smsto:")
            trimmed.startsWith("tel:") || trimmed.startsWith("phone:") -> 
                "📞 TELEFOON" to trimmed.removePrefix("tel:").removePrefix("phone:")
            trimmed.startsWith("whatsapp://") -> "💬 WHATSAPP" to trimmed
            // The WIFI and BEGIN:VCARD tests are case-sensitive, so "wifi:..." ends up as plain
            // text.
            trimmed.startsWith("WIFI:") -> "📶 WIFI" to parseWifiInfo(trimmed)
            trimmed.startsWith("BEGIN:VCARD") -> "👤 CONTACT" to "Contactgegevens"
            // Only matches a Play link written without a scheme; an https Play link was already
            // labelled WEBSITE above.
            trimmed.startsWith("market://") || trimmed.startsWith("play.google.com") -> 
                "📱 PLAY STORE" to "App in Play Store"
            // Tested near the end so that prefixed forms such as tel: or sms: are labelled first.
            isPhoneNumber(trimmed) -> "📞 TELEFOON" to trimmed
            else -> "📝 TEKST" to trimmed
        }
    }

    private fun isEmail(text: String): Boolean {
        // Requires the whole string to be one address: allowed characters, one @, a domain, and a
        // final part of at least two letters.
        val emailPattern = "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$"
        return text.matches(emailPattern.toRegex())
    }

    private fun isPhoneNumber(text: String): Boolean {
        val phonePattern = "^[+]?[(]?[0-9\\s\\-()]{7,}$"
        // The digit count is needed because the pattern also accepts separators alone: "(---)
        // ----" matches the pattern but has zero digits. "+31 (0)6-1234 5678" passes both tests.
        return text.matches(phonePattern.toRegex()) && text.count { it.isDigit() } >= 7
    }

    private fun isImageUrl(url: String): Boolean {
        val imageExtensions = listOf(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp")
        // The URL is lowercased first, so ".JPG" also matches.
        return imageExtensions.any { url.lowercase().contains(it) }
    }

    private fun parseWifiInfo(wifiString: String): String {
        // WIFI:S:networkname;T:WPA;P:password;; with the prefix dropped, so that S: may come first.
        val parts = wifiString.removePrefix("WIFI:").split(";")
        // For "WIFI:S:Home;T:WPA;P:pw;;" the parts are "S:Home", "T:WPA", "P:pw" and two empty
        // strings, giving "Home"; if there is no S: field, the generic name is returned.
        val ssid = parts.firstOrNull { it.startsWith("S:") }?.removePrefix("S:")
        return ssid ?: "WiFi netwerk"
    }

    private fun handleScanResult(content: String) {
        if (content.isEmpty()) return

        val trimmed = content.trim()
        
        // Any exception, such as no app being able to handle an intent, is shown as a toast with
        // its message instead of crashing the activity.
        try {
            // As in analyzeQRContent, the WhatsApp, YouTube, PDF and image tests apply to http(s)
            // links only, so an address or text that merely mentions them is handled below.
            val isWebLink = trimmed.startsWith("http://") || trimmed.startsWith("https://")
            when {
                // WhatsApp links
                isWebLink && trimmed.contains("wa.me/") -> {
                    openWhatsApp(trimmed)
                }
                isWebLink && trimmed.contains("whatsapp.com") || trimmed.startsWith("whatsapp://") -> {
                    openWhatsApp(trimmed)
                }
                // YouTube links
                isWebLink && (trimmed.contains("youtube.com") || trimmed.contains("youtu.be")) -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(trimmed))
                    startActivity(intent)
                }
                // PDF bestanden
                isWebLink && trimmed.endsWith(".pdf", ignoreCase = true) -> {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        // Sets the PDF MIME type together with the URI, so apps registered for
                        // PDFs are offered.
                        setDataAndType(Uri.parse(trimmed), "application/pdf")
                    }
                    startActivity(intent)
                }
                // Afbeeldingen
                isWebLink && isImageUrl(trimmed) -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(trimmed))
                    startActivity(intent)
                }
                // Reguliere URLs
                isWebLink -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(trimmed))
                    startActivity(intent)
                }
                // E-mail
                trimmed.startsWith("mailto:") -> {
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(trimmed))
                    startActivity(intent)
                }
                isEmail(trimmed) -> {
                    // ACTION_SENDTO needs a mailto: URI, so a bare address is wrapped in one.
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$trimmed"))
                    startActivity(intent)
                }
                // SMS
                trimmed.startsWith("sms:") || trimmed.startsWith("smsto:") -> {
                    val number = trimmed.removePrefix("sms:").removePrefix("smsto:")
                    // The prefix is rebuilt as "sms:", so an "smsto:" value is opened as "sms:".
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:$number"))
                    startActivity(intent)
                }
                // Telefoonnummer
                trimmed.startsWith("tel:") || trimmed.startsWith("phone:") || isPhoneNumber(trimmed) -> {
                    val number = trimmed.removePrefix("tel:").removePrefix("phone:")
                    // "phone:0612345678" becomes "tel:0612345678"; ACTION_DIAL only fills in the
                    // dialer and does not place the call.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
                    startActivity(intent)
                }
                // WiFi netwerk
                trimmed.startsWith("WIFI:") -> {
                    connectToWifi(trimmed)
                }
                // Google Play Store
                trimmed.startsWith("market://") || trimmed.startsWith("play.google.com") -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(trimmed))
                    startActivity(intent)
                }
                // Contact (vCard)
                trimmed.startsWith("BEGIN:VCARD") -> {
                    handleVCard(trimmed)
                }
                // Platte tekst - kopieer naar klembord
                else -> {
                    // Anything not matched above is copied under the clip label "QR Code".
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("QR Code", trimmed)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, "Tekst gekopieerd naar clipboard", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Kan actie niet uitvoeren: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openWhatsApp(content: String) {
        // Each branch builds the same ACTION_VIEW intent on the scanned URI. The local try shows a
        // WhatsApp-specific toast instead of the generic one in handleScanResult.
        try {
            val intent = when {
                content.startsWith("whatsapp://") -> {
                    Intent(Intent.ACTION_VIEW, Uri.parse(content))
                }
                content.contains("wa.me/") -> {
                    Intent(Intent.ACTION_VIEW, Uri.parse(content))
                }
                else -> {
                    Intent(Intent.ACTION_VIEW, Uri.parse(content))
                }
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "WhatsApp niet geïnstalleerd", Toast.LENGTH_SHORT).show()
        }
    }

    private fun connectToWifi(wifiString: String) {
        try {
            // Open WiFi instellingen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                startActivity(intent)
                Toast.makeText(this, "WiFi instellingen geopend. Voeg netwerk handmatig toe.", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "WiFi QR-code gedetecteerd. Ga naar WiFi instellingen.", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Kan WiFi instellingen niet openen", Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleVCard(vcardContent: String) {
        try {
            // Open contacten app om handmatig een contact toe te voegen
            val intent = Intent(Intent.ACTION_INSERT).apply {
                // This directory contact type makes ACTION_INSERT open the contacts app's screen
                // for a new contact.
                type = "vnd.android.cursor.dir/contact"
            }
            startActivity(intent)
            Toast.makeText(this, "Contact app geopend. Voeg contact handmatig toe.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Contact QR-code gedetecteerd", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the analysis thread after any running task, then closes the scanner of the last
        // analyzer that startCamera built.
        cameraExecutor.shutdown()
        qrCodeAnalyzer?.scanner?.close()
    }

    /**
     * Wraps an ML Kit barcode client and calls the callback once for each decoded value in a
     * frame.
     */
    private class QRCodeAnalyzer(
        private val onQRCodeDetected: (String) -> Unit
    ) : ImageAnalysis.Analyzer {

        /**
         * Built with the default options, which cover all supported barcode formats, not only QR
         * codes.
         */
        val scanner = BarcodeScanning.getClient()

        @SuppressLint("UnsafeOptInUsageError")
        override fun analyze(imageProxy: ImageProxy) {
            // A proxy without an image is still closed, because CameraX delivers no further frame
            // until it is.
            val mediaImage = imageProxy.image
            if (mediaImage != null) {
                // The rotation is passed on so that the detector sees the frame upright.
                val image = InputImage.fromMediaImage(
                    mediaImage,
                    imageProxy.imageInfo.rotationDegrees
                )

                // process is asynchronous. The proxy is closed in the complete listener, so the
                // frame stays valid until detection ends and is released on success and failure
                // alike.
                scanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        for (barcode in barcodes) {
                            // Barcodes with no raw string value are skipped.
                            barcode.rawValue?.let { value ->
                                onQRCodeDetected(value)
                            }
                        }
                    }
                    .addOnCompleteListener {
                        imageProxy.close()
                    }
            } else {
                imageProxy.close()
            }
        }
    }
}
