/*
 * Routes scanned QR text to an Android action based on its content. handleQRCode picks one handler
 * by prefix or pattern. That handler builds an implicit Intent from the text and starts it through
 * the held Context. If starting fails, or no action fits, the text goes to the clipboard and a
 * short toast reports it. WiFi text is split into named fields before copying, and every call uses
 * only the Context given at construction.
 */
package com.example.qrscanner

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

class QRCodeHandler(private val context: Context) {

    fun handleQRCode(qrText: String) {
        when {
            qrText.startsWith("sms:", true) -> handleSMS(qrText)
            qrText.startsWith("mailto:", true) -> handleEmail(qrText)
            qrText.startsWith("tel:", true) -> handlePhone(qrText)
            qrText.startsWith("http://", true) || qrText.startsWith("https://", true) -> handleURL(qrText)
            qrText.startsWith("wifi:", true) -> handleWiFi(qrText)
            qrText.startsWith("geo:", true) -> handleLocation(qrText)
            qrText.contains("@") && qrText.contains(".") -> handlePossibleEmail(qrText)
            // Accepts an optional leading '+', then only digits, whitespace, hyphens and
            // parentheses, as in "+31 (20) 555-0101". A dot fails the match, so "1.5" falls
            // through to generic text.
            qrText.matches(Regex("^\\+?[\\d\\s\\-()]+$")) -> handlePossiblePhone(qrText)
            else -> handleGenericText(qrText)
        }
    }

    private fun handleSMS(smsUri: String) {
        try {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse(smsUri)
            }
            // If no app handles the intent, startActivity throws and the catch copies the raw URI
            // instead.
            context.startActivity(intent)
        } catch (e: Exception) {
            fallbackCopy(smsUri, "Fout bij openen SMS")
        }
    }

    private fun handleEmail(emailUri: String) {
        try {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse(emailUri)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            fallbackCopy(emailUri, "Fout bij openen email")
        }
    }

    private fun handlePhone(phoneUri: String) {
        try {
            val intent = Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse(phoneUri)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            fallbackCopy(phoneUri, "Fout bij openen telefoon")
        }
    }

    private fun handleURL(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            fallbackCopy(url, "Fout bij openen URL")
        }
    }

    private fun handleWiFi(wifiString: String) {
        try {
            // The whole "wifi:" text is used as the URI. If no activity takes it, the thrown
            // exception leads to field parsing below.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(wifiString)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // On failure, copy the parsed network details to the clipboard instead
            parseAndShowWiFiInfo(wifiString)
        }
    }

    private fun parseAndShowWiFiInfo(wifiString: String) {
        val ssid = extractWiFiField(wifiString, "S:")
        val password = extractWiFiField(wifiString, "P:")
        val security = extractWiFiField(wifiString, "T:")

        val wifiInfo = "WiFi Netwerk:\nNaam: $ssid\nWachtwoord: $password\nBeveiliging: $security"

        copyToClipboard(wifiInfo)
        showToast("WiFi info gekopieerd naar clipboard")
    }

    /**
     * Returns the text after the first occurrence of field, up to the next ';' or to the end. For
     * "WIFI:T:WPA;S:Home;P:abc;;" with "S:" this yields "Home", and a missing field gives
     * "Onbekend".
     */
    private fun extractWiFiField(wifiString: String, field: String): String {
        val start = wifiString.indexOf(field)
        if (start == -1) return "Onbekend"

        val valueStart = start + field.length
        val end = wifiString.indexOf(";", valueStart)

        return if (end != -1) {
            wifiString.substring(valueStart, end)
        } else {
            wifiString.substring(valueStart)
        }
    }

    private fun handleLocation(geoUri: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(geoUri)
            }

            // Unlike the other handlers, this checks for a matching app before starting one, so a
            // missing maps app gets its own message instead of the exception path.
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                showToast("Kaarten app geopend")
            } else {
                fallbackCopy(geoUri, "Geen kaarten app gevonden")
            }
        } catch (e: Exception) {
            fallbackCopy(geoUri, "Fout bij openen locatie")
        }
    }

    private fun handlePossibleEmail(text: String) {
        // Goes through handleEmail, so on failure the copied text is the built "mailto:..."
        // string, not the scanned text.
        val emailUri = "mailto:$text"
        handleEmail(emailUri)
    }

    private fun handlePossiblePhone(text: String) {
        // Goes through handlePhone, so a failure copies "tel:" plus the scanned text.
        val phoneUri = "tel:$text"
        handlePhone(phoneUri)
    }

    private fun handleGenericText(text: String) {
        copyToClipboard(text)
        showToast("Tekst gekopieerd naar clipboard")
    }

    /**
     * Shared failure path: copies the text, then shows the given message with a fixed clipboard
     * note appended.
     */
    private fun fallbackCopy(text: String, message: String) {
        copyToClipboard(text)
        showToast("$message - gekopieerd naar clipboard")
    }

    private fun copyToClipboard(text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("QR Code", text)
        clipboard.setPrimaryClip(clip)
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
