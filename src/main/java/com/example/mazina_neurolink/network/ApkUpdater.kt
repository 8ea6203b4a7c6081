/*
 * Downloads an update APK on a background thread into cacheDir/updates, checks that the archive is
 * this app's package with a version code no lower than expected, and opens the system installer on
 * it through a FileProvider content URI. The progress, ready and error callbacks all run on the
 * download thread, not the caller's. A caller runs download first, passes the file from onReady to
 * install, and can call cleanup to delete the downloaded archive.
 */
package com.example.mazina_neurolink.network

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Скачивает APK в cacheDir/updates (FileProvider отдаёт файлы из этого кэша) и
 * передаёт системному установщику.
 */
object ApkUpdater {

    private const val DIR = "updates"
    private const val APK_MIME = "application/vnd.android.package-archive"

    fun download(
        context: Context,
        url: String,
        expectedVersionCode: Long,
        onProgress: (percent: Int) -> Unit,
        onReady: (File) -> Unit,
        onError: (String) -> Unit,
    ) {
        val app = context.applicationContext
        Thread {
            var connection: HttpURLConnection? = null
            try {
                // Clearing the folder first means each download starts in an empty directory, so a
                // leftover file from an earlier attempt is never checked or installed.
                val dir = File(app.cacheDir, DIR).apply { deleteRecursively(); mkdirs() }
                val target = File(dir, "update.apk")
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    useCaches = false
                }
                // Any status outside 2xx is turned into an exception, so the catch below reports
                // it through onError with the code in the message.
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException("сервер ответил ${connection.responseCode}")
                }
                // contentLengthLong is -1 when the server sends no length; then every percent is 0
                // and onProgress fires only once.
                val total = connection.contentLengthLong
                connection.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var copied = 0L
                        var lastReported = -1
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            copied += read
                            // Example: total 2_000_000 and copied 655_360 gives 32; a callback
                            // fires only when the whole percent changes, so a known length yields
                            // at most 101 calls.
                            val percent = if (total > 0) (copied * 100 / total).toInt() else 0
                            if (percent != lastReported) {
                                lastReported = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
                // Файл должен быть нашим пакетом и не старее версии,
                // заявленной сервером.
                @Suppress("DEPRECATION")
                val info = app.packageManager.getPackageArchiveInfo(target.path, 0)
                    ?: throw IllegalStateException("файл загрузился не полностью")
                // An equal version code passes: with expectedVersionCode 42, an archive at 42 is
                // accepted and one at 41 is rejected.
                if (info.packageName != app.packageName ||
                    PackageInfoCompat.getLongVersionCode(info) < expectedVersionCode
                ) {
                    throw IllegalStateException("на сервере другая версия")
                }
                onReady(target)
            } catch (e: Exception) {
                // Exceptions without a message, such as some connection failures, are reported
                // with the generic no-connection text.
                onError(e.message ?: "нет связи с сервером")
            } finally {
                // Runs after both success and failure, so the connection is released either way.
                connection?.disconnect()
            }
        }.start()
    }

    /** true — системный установщик открыт; false — открыть его не удалось. */
    fun install(activity: Activity, file: File): Boolean {
        return try {
            // The authority is the package name plus ".updates"; getUriForFile throws for a file
            // outside that provider's roots, and the catch turns this into false.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.updates",
                file,
            )
            // The read-URI grant lets the installer open the content URI; if no activity handles
            // the intent, startActivity throws and the method returns false.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_MIME)
                    .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_ACTIVITY_NEW_TASK,
                    ),
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    fun cleanup(context: Context) {
        // Removes the whole updates folder, including any APK still waiting for install.
        File(context.cacheDir, DIR).deleteRecursively()
    }
}
