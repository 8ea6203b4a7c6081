package com.example.mazina_neurolink.network

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Проверка обновлений с собственного сервера.
 *
 * Сервер отдаёт versionCode/versionName + ссылки на оба стора + URL прямой APK
 * (для самоустановки с сайта). Проверка срабатывает только когда versionCode на
 * сервере строго больше установленного.
 *
 * Самоустановка APK применяется ТОЛЬКО когда приложение поставлено не через стор
 * (sideload с сайта). Для установок из Google Play / RuStore обновляем через стор.
 */
object UpdateChecker {

    data class UpdateInfo(
        val versionName: String,
        val versionCode: Long,
        val notes: String,
        val isRequired: Boolean,
        /** Deep-link в приоритетный стор (market:// для Play / rustore:// для RuStore). */
        val openUrl: String,
        /** Страница этого стора в браузере — запасной путь. */
        val fallbackUrl: String,
        /** Прямая ссылка на APK — используется только в самоустановке (sideload). */
        val apkUrl: String,
        /** true — приложение не из стора: обновляем самоустановкой APK. */
        val selfInstall: Boolean
    )

    private const val PLAY_PACKAGE = "com.android.vending"
    private const val RUSTORE_PACKAGE = "ru.vk.store"

    private enum class Source { PLAY, RUSTORE, OTHER }

    fun currentVersionCode(context: Context): Long = try {
        @Suppress("DEPRECATION")
        PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )
    } catch (_: Exception) {
        // Returning 0 on failure means any server versionCode above 0 is reported as an update.
        0L
    }

    /** Откуда установлено приложение — по пакету-установщику. */
    private fun installSource(context: Context): Source = try {
        // API 30+ reads the installer from install source info. Older releases use the deprecated
        // call.
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
        when (installer) {
            PLAY_PACKAGE -> Source.PLAY
            RUSTORE_PACKAGE -> Source.RUSTORE
            else -> Source.OTHER
        }
    } catch (_: Exception) {
        // Any failure here counts as a non-store install.
        Source.OTHER
    }

    fun check(context: Context, onResult: (UpdateInfo?) -> Unit) {
        // The application context keeps the thread from holding an Activity.
        val app = context.applicationContext
        Thread {
            val result = try {
                val conn = (URL(BrainLinkApiClient.androidLatestUrl())
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    useCaches = false
                }
                try {
                    if (conn.responseCode in 200..299) {
                        val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                        parse(app, json)
                    } else null
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {
                null
            }
            // Runs on the background thread, not the main thread. The result is null for a non-2xx
            // response, a network error, a JSON error, or no newer build.
            onResult(result)
        }.start()
    }

    private fun parse(context: Context, json: JSONObject): UpdateInfo? {
        val current = currentVersionCode(context)
        val serverCode = json.optLong("versionCode", 0L)
        // Only a strictly newer server build counts. A missing versionCode reads as 0 and never
        // produces an update.
        if (serverCode <= current) return null

        val pkg = context.packageName
        val playUrl = json.optString("playUrl").ifBlank { "https://play.google.com/store/apps/details?id=$pkg" }
        val rustoreUrl = json.optString("rustoreUrl").ifBlank { "https://www.rustore.ru/catalog/app/$pkg" }
        val apkUrl = json.optString("apkUrl")

        val source = installSource(context)
        // Приоритетная ссылка — в тот же стор, откуда поставлено; запасная — его же страница.
        val (open, fallback) = when (source) {
            Source.PLAY -> Pair("market://details?id=$pkg", playUrl)
            Source.RUSTORE -> Pair("rustore://apps.rustore.ru/app/$pkg", rustoreUrl)
            // For a sideloaded install, both links are the direct APK URL from the server.
            // Without one, the Play page opens first and the RuStore page is the fallback.
            Source.OTHER -> Pair(apkUrl.ifBlank { playUrl }, apkUrl.ifBlank { rustoreUrl })               // sideload → прямой APK
        }

        return UpdateInfo(
            versionName = json.optString("versionName"),
            versionCode = serverCode,
            notes = json.optString("notes"),
            isRequired = current < json.optLong("minSupportedVersionCode", 0L),
            openUrl = open,
            fallbackUrl = fallback,
            apkUrl = apkUrl,
            selfInstall = source == Source.OTHER && apkUrl.isNotBlank()
        )
    }
}
