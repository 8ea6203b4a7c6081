/*
 * Reads which package currently provides WebView and its version, judges whether it is outdated,
 * and opens that package's Play Store page. current() builds an Info snapshot, which
 * openInPlayStore then uses.
 */
package com.example.mazina_neurolink.network

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

/**
 * Диагностика системного Android System WebView.
 */
object WebViewHealth {
    const val MIN_MAJOR_VERSION = 90

    private const val DEFAULT_PACKAGE = "com.google.android.webview"
    private const val PLAY_STORE = "com.android.vending"

    data class Info(
        val packageName: String?,
        val versionName: String?
    ) {
        /**
         * Takes the text before the first dot, so "120.0.6099.230" gives 120; a non-numeric prefix
         * gives null.
         */
        val major: Int? get() = versionName?.substringBefore('.')?.toIntOrNull()
        /**
         * A missing provider counts as outdated, but an unparseable version does not.
         */
        val isOutdated: Boolean get() = packageName == null || (major != null && major!! < MIN_MAJOR_VERSION)
        val label: String get() = versionName ?: "не найден"
    }

    fun current(): Info {
        val info = try {
            // Any failure yields Info with both fields null, which isOutdated reports as outdated.
            WebView.getCurrentWebViewPackage()
        } catch (_: Throwable) {
            null
        }
        return Info(info?.packageName, info?.versionName)
    }

    fun openInPlayStore(context: Context, info: Info): Boolean {
        val packageName = info.packageName ?: DEFAULT_PACKAGE
        val playIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .setPackage(PLAY_STORE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Returns false only when no activity handles the intent, such as when the Play Store is
        // absent; other exceptions propagate.
        return try {
            context.startActivity(playIntent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
