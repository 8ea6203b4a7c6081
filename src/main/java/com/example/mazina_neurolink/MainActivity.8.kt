package com.example.mazina_neurolink

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.webkit.PermissionRequest
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.network.ApkUpdater
import com.example.mazina_neurolink.network.AuthSessionStore
import com.example.mazina_neurolink.network.BrainLinkApiClient
import com.example.mazina_neurolink.network.BrainLinkAuthApi
import com.example.mazina_neurolink.network.ClientLogger
import com.example.mazina_neurolink.network.UpdateChecker
import com.example.mazina_neurolink.network.WebViewHealth
import com.example.mazina_neurolink.permissions.BluetoothPermissionHelper

class MainActivity : ComponentActivity() {
    private lateinit var authSessionStore: AuthSessionStore
    private var currentAnalysisSessionId: String? = null
    internal var nextUpdateCheckAt = 0L
    private var pendingMediaRequest: PermissionRequest? = null
    /**
     * Written from the endSession success callback, which may run off the main thread. Volatile
     * makes that write visible to the next openReport call.
     */
    @Volatile
    private var sessionEndConfirmed = false
    private var webPageReturnScreen: AppScreen = AppScreen.WELCOME

    private val mediaPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The launcher can also fire when no cabinet request is waiting; that result is ignored.
        val request = pendingMediaRequest ?: return@registerForActivityResult
        // Cleared before granting so that a later request does not deny one that has already been
        // answered.
        pendingMediaRequest = null
        grantCabinetMedia(request)
    }

    private fun environmentSummary(): String {
        val missing = BluetoothPermissionHelper.getMissingPermissions(this)
        val parts = mutableListOf<String>()
        parts += "Bluetooth: " + if (isBluetoothEnabled()) "включён" else "ВЫКЛЮЧЕН"
        parts += "разрешения: " + if (missing.isEmpty()) "все выданы"
                 else "нет " + missing.joinToString { it.substringAfterLast('.') }
        // Below Android 12, a BLE scan also depends on location being turned on, so location
        // status is reported only there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            parts += "геолокация: " +
                if (isLocationEnabledForBleScan()) "включена" else "ВЫКЛЮЧЕНА"
        }
        parts += "вход: " + if (authSessionStore.isLoggedIn) "выполнен" else "не выполнен"
        return parts.joinToString("; ")
    }

    private fun openAppPermissionSettings() {
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            ),
        )
    }

    private fun openReport() {
        val sessionId = currentAnalysisSessionId
        val token = authSessionStore.accessToken
        if (sessionId.isNullOrBlank() || token.isBlank()) {
            setStatusText("Отчёт пока недоступен: сначала пройдите сбор данных")
            return
        }
        // Завершаем сессию на сервере, если это ещё не подтверждено.
        if (!sessionEndConfirmed) {
            // This call does not wait for the result, and the report opens regardless. On error
            // the flag stays false, so the next openReport tries to end the session again.
            BrainLinkApiClient.endSession(
                accessToken = token,
                sessionId = sessionId,
                reason = "open_report_fallback",
                onSuccess = { sessionEndConfirmed = true },
                onError = { },
            )
        }
        // The access token travels inside the report URL.
        openInAppPage(BrainLinkApiClient.reportPdfUrl(sessionId, token))
    }

    /**
     * Пункт «Личный кабинет»: открывает кабинет во встроенной странице
     * с токеном из AuthSessionStore.
     */
    internal fun openPersonalCabinet() {
        val token = authSessionStore.accessToken
        if (token.isBlank()) {
            setStatusText("Личный кабинет недоступен: войдите в аккаунт")
            return
        }
        openInAppPage(BrainLinkApiClient.myCabinetUrl(token))
    }

    /**
     * Запрос камеры/микрофона от страницы кабинета.
     * Предоставляем только своему домену; недостающие android-разрешения
     * сначала запрашиваем системным диалогом.
     */
    internal fun onCabinetMediaRequest(request: PermissionRequest) {
        val wanted = request.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }
        val origin = request.origin
        // A null origin, any other host, or a request with neither camera nor microphone is denied
        // outright.
        if (origin?.host != "cabinet.example" || wanted.isEmpty()) {
            request.deny()
            return
        }
        val needed = wanted.map { resource -> androidPermissionFor(resource) }
        val missing = needed.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            grantCabinetMedia(request)
        } else {
            // Only one request may wait for the system dialog. An earlier unanswered one is denied
            // rather than left hanging.
            pendingMediaRequest?.deny()
            pendingMediaRequest = request
            mediaPermissionLauncher.launch(missing.toTypedArray())
        }
    }

    /**
     * Any resource other than video maps to RECORD_AUDIO, so callers must filter to the two
     * capture resources first.
     */
    private fun androidPermissionFor(resource: String): String {
        if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
            return Manifest.permission.CAMERA
        }
        return Manifest.permission.RECORD_AUDIO
    }

    private fun grantCabinetMedia(request: PermissionRequest) {
        // Permissions are checked again after the system dialog. Only the resources the user
        // actually allowed are granted. For example, if the page asks for camera and microphone
        // and only the microphone is allowed, only audio is granted and the camera is logged as
        // missing.
        val allowed = request.resources.filter {
            (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                checkSelfPermission(androidPermissionFor(it)) == PackageManager.PERMISSION_GRANTED
        }
        // Логируем, выдано ли всё, что запросила страница.
        if (allowed.size == request.resources.size) {
            ClientLogger.info(
                "call_media_granted",
                "Сессия онлайн: камера и микрофон разрешены",
            )
        } else {
            val denied = request.resources.filterNot { it in allowed }.joinToString(" и ") {
                if (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE) "камеру" else "микрофон"
            }
            ClientLogger.warn(
                "call_media_denied",
                "Сессия онлайн: клиент не дал $denied — куратор его не увидит/не услышит",
            )
        }
        if (allowed.isEmpty()) {
            request.deny()
        } else {
            request.grant(allowed.toTypedArray())
        }
    }

    internal fun openInAppPage(url: String) {
        // Returning from chained in-app pages goes back to the screen shown before the first of
        // them.
        if (currentScreen != AppScreen.WEB_PAGE) {
            webPageReturnScreen = currentScreen
        }
        setWebPageUrl(url)
        currentScreen = AppScreen.WEB_PAGE
    }

    internal fun closeInAppPage() {
        setWebPageUrl("")
        currentScreen = webPageReturnScreen
    }

    internal var webViewIssueDismissed = false

    /**
     * Проверяет [WebViewHealth]: по запросу пишет версию модуля показа
     * страниц в лог; если модуль устарел и предложение не отклонено —
     * предлагает обновить.
     */
    private fun checkWebView(logVersion: Boolean) {
        val info = WebViewHealth.current()
        if (logVersion) {
            ClientLogger.info(
                "webview_version",
                "Модуль показа страниц: ${info.packageName ?: "нет"} ${info.label}",
            )
        }
        if (info.isOutdated) {
            // The warning is logged once, when the issue first appears. After the user dismisses
            // the offer, it is neither logged nor shown again.
            if (webViewIssue == null && !webViewIssueDismissed) {
                ClientLogger.warn(
                    "webview_outdated",
                    "Устаревший WebView ${info.label} (нужен 90+) — предложено обновление",
                )
            }
            if (!webViewIssueDismissed) {
                webViewIssue = info
            }
        } else if (webViewIssue != null) {
            ClientLogger.info("webview_updated", "WebView обновлён до ${info.label}")
            webViewIssue = null
        }
    }

    override fun onResume() {
        super.onResume()
        checkWebView(false)
        // Проверка обновлений — не чаще раза в 10 минут, не во время анализа.
        val now = SystemClock.elapsedRealtime()
        if (now >= nextUpdateCheckAt && updateOffer == null && !isCollectingAnalysis()) {
            // The next time is set before the check runs, so a failed check also waits 10 minutes
            // (600 000 ms). No check runs while an offer is showing or during analysis.
            nextUpdateCheckAt = now + 10 * 60_000L
            checkForUpdate()
        }
    }

    /**
     * Фоновая проверка обновления: если оно есть — предлагает его,
     * иначе чистит скачанный APK.
     */
    private fun checkForUpdate() {
        val activity = this
        UpdateChecker.check(this) { offer ->
            if (offer == null) {
                ApkUpdater.cleanup(activity)
            } else {
                activity.runOnUiThread {
                    ClientLogger.info(
                        "update_available",
                        "Предложено обновление до ${offer.versionName}" +
                            if (offer.isRequired) " (обязательное)" else "",
                    )
                    activity.updateOffer = offer
                }
            }
        }
    }

    /** Ссылку открываем во внешнем приложении (не во встроенном WebView). */
    internal fun openUpdate(offer: UpdateChecker.UpdateInfo) {
        ClientLogger.info(
            "update_started",
            "Клиент нажал «Обновить» (версия ${offer.versionName})",
        )
        if (offer.selfInstall) {
            downloadUpdate(offer)
            return
        }
        // A required offer stays on screen after the link opens, so it cannot be dismissed this
        // way.
        if (!offer.isRequired) {
            updateOffer = null
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(offer.openUrl)))
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(offer.fallbackUrl)))
            } catch (_: Exception) {
                setStatusText("Не удалось открыть страницу обновления")
            }
        }
    }

    /** Скачать APK в фоне и открыть установку. */
    private fun downloadUpdate(offer: UpdateChecker.UpdateInfo) {
        updateError = ""
        // Zero shows the progress bar from the start; null hides it again.
        updateProgress = 0
        val activity = this
        ApkUpdater.download(
            context = this,
            url = offer.apkUrl,
            version = offer.versionCode,
            onProgress = { percent ->
                activity.runOnUiThread { activity.updateProgress = percent }
            },
            onReady = { apk ->
                activity.runOnUiThread {
                    activity.updateProgress = null
                    if (ApkUpdater.install(activity, apk)) {
                        ClientLogger.info(
                            "update_install_opened",
                            "Открыта установка версии ${offer.versionName}",
                        )
                        // A required offer stays shown even after the installer opens.
                        if (!offer.isRequired) activity.updateOffer = null
                    } else {
                        ClientLogger.warn(
                            "update_install_failed",
                            "Не открылась установка версии ${offer.versionName}",
                        )
                        activity.updateError = "Не удалось открыть установку"
                    }
                }
            },
            onError = { message ->
                activity.runOnUiThread {
                    ClientLogger.warn(
                        "update_download_failed",
                        "Не скачалось обновление ${offer.versionName}: $message",
                    )
                    activity.updateProgress = null
                    activity.updateError = "Не удалось скачать обновление: $message"
                }
            },
        )
    }

    internal fun openPrivacyPolicy() {
        openInAppPage(BrainLinkApiClient.privacyPolicyUrl())
    }

    /**
     * Удаляет аккаунт и все его данные на сервере, затем разлогинивает
     * приложение. Требует подтверждения текущим паролем.
     */
    internal fun deleteAccount(password: String) {
        // Deletion is refused while data collection is running.
        if (isCollectingAnalysis()) {
            setStatusText("Сначала завершите сеанс, затем удалите аккаунт")
            return
        }
        val email = authSessionStore.email
        if (email.isBlank()) {
            setStatusText("Не удалось определить аккаунт: выйдите и войдите заново")
            return
        }
        setStatusText("Удаляем аккаунт...")
        val activity = this
        BrainLinkAuthApi.deleteAccount(
            email = email,
            password = password,
            onSuccess = {
                activity.runOnUiThread {
                    // Logging is skipped because the account no longer exists on the server.
                    activity.logoutToWelcome(logEvent = false)
                    Toast.makeText(
                        activity,
                        "Аккаунт и все данные удалены",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            },
            onError = { message ->
                activity.runOnUiThread {
                    activity.setStatusText(
                        if (message == "Неверная почта или пароль") {
                            "Неверный пароль — аккаунт не удалён"
                        } else {
                            "Не удалось удалить аккаунт: $message"
                        },
                    )
                }
            },
        )
    }

}
