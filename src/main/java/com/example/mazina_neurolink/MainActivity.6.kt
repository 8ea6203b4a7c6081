package com.example.mazina_neurolink

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import com.boby.bluetoothconnect.LinkManager
import com.boby.bluetoothconnect.classic.bean.BlueConnectDevice
import com.example.mazina_neurolink.connection.ConnectionRetryHelper
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.network.AuthSessionStore
import com.example.mazina_neurolink.network.BrainLinkApiClient
import com.example.mazina_neurolink.network.ClientLogger

class MainActivity : ComponentActivity() {

    /**
     * Every runnable posted through this handler runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var linkManager: LinkManager
    private lateinit var connectionRetryHelper: ConnectionRetryHelper
    private var currentDevice: BlueConnectDevice? = null

    private lateinit var connectionAttemptTimeoutRunnable: Runnable

    private var currentAnalysisSessionId: String? = null
    @Volatile private var sessionEndConfirmed = false

    private lateinit var authSessionStore: AuthSessionStore

    private lateinit var collectionTickRunnable: Runnable
    private lateinit var flushRunnable: Runnable
    private lateinit var safetyNetRunnable: Runnable

    private fun tryConnect() {
        // Checking canRetry before nextAttempt keeps the attempt number from going past
        // maxAttempts.
        if (!connectionRetryHelper.canRetry()) {
            ClientLogger.error("connect_gave_up", "Подключиться к обручу не удалось после всех попыток")
            setScanning(false)
            setConnectionMessage("Подключение не удалось.\nПроверьте, включён ли обруч и правильно ли он надет.")
            return
        }

        val attemptNumber = connectionRetryHelper.nextAttempt()
        ClientLogger.info("scan_start", "Поиск обруча, попытка $attemptNumber из ${connectionRetryHelper.maxAttempts}")

        setScanning(true)

        // The previous device is cleared, so a new attempt never reuses a stale address.
        currentDevice = null
        setCurrentDeviceAddress("—")

        setConnectionMessage("Поиск обруча... попытка $attemptNumber/${connectionRetryHelper.maxAttempts}")

        // Any scan left from an earlier attempt is stopped first. A failure here is ignored, since
        // there may be no scan to stop.
        try {
            linkManager.stopScan()
        } catch (_: Exception) {
            // ошибку остановки сканирования игнорируем
        }

        try {
            linkManager.startScan()
            // The attempt timeout is posted only after startScan returns. If startScan throws, no
            // timeout is pending, and the retry goes through scheduleRetry instead.
            handler.postDelayed(
                connectionAttemptTimeoutRunnable,
                12_000L,
            )
        } catch (e: Exception) {
            ClientLogger.error("scan_failed", "Не удалось запустить поиск Bluetooth: ${e.message ?: e.javaClass.simpleName}")
            runOnUiThread {
                onConnectionFailed(e.message ?: "Не удалось запустить поиск")
                scheduleRetry()
            }
        }
    }

    private fun scheduleRetry() {
        // This is checked here as well as in tryConnect, so the give-up message appears at once
        // rather than after the 15 s delay.
        if (!connectionRetryHelper.canRetry()) {
            ClientLogger.error("connect_gave_up", "Подключиться к обручу не удалось после всех попыток")
            setScanning(false)
            setConnectionMessage("Подключение не удалось.\nПроверьте, включён ли обруч и правильно ли он надет.")
            return
        }

        // The retry fires 15 s later and is skipped if a connection came up in the meantime.
        handler.postDelayed(
            {
                if (!isConnected()) {
                    tryConnect()
                }
            },
            15_000L
        )
    }

    private fun onConnectionFailed(message: String) {

        setConnected(false)
        setScanning(true)

        setConnectionMessage(
            "Ошибка подключения: $message"
        )

        stopScanSafely()
    }

    private fun cancelConnectionAttemptTimeout() {
        handler.removeCallbacks(connectionAttemptTimeoutRunnable)
    }

    private fun cancelPendingConnectionRunnables() {
        handler.removeCallbacks(connectionAttemptTimeoutRunnable)
    }

    private fun stopScanSafely() {
        try {
            linkManager.stopScan()
        } catch (_: Exception) {}
    }

    fun stopConnectionFlow() {
        cancelPendingConnectionRunnables()
        stopScanSafely()

        setScanning(false)

        if (!isConnected()) {
            setConnectionMessage("Подключение остановлено")
        }

        setStatusText("Подключение остановлено пользователем")
        ClientLogger.info("connect_stopped", "Клиент остановил поиск обруча")
    }

    private fun checkDeviceAuthorization() {
        val token = authSessionStore.getAccessToken()
        // With no token the server check is skipped, and the device authorization flag keeps its
        // previous value.
        if (token.isBlank()) return

        BrainLinkApiClient.activateOrCheckDevice(
            accessToken = token,
            macAddress = getCurrentDeviceAddress(),
            deviceName = getCurrentDeviceName(),
            onSuccess = { result ->
                if (!result.authorized) {
                    // Logging happens on the callback's thread. UI state is changed only inside
                    // runOnUiThread.
                    ClientLogger.error(
                        "device_rejected_app",
                        "Клиенту показано: «${result.message}»",
                        getCurrentDeviceAddress(),
                    )
                }
                runOnUiThread {
                    setDeviceAuthorized(result.authorized)
                    setConnectionMessage(
                        when {
                            // A blank server message is replaced by a default text.
                            !result.authorized -> result.message.ifBlank { "Устройство не авторизовано" }
                            !result.canUseFullReport -> "Обруч подключён. Пробный период или подписка не активны — отчёт будет недоступен."
                            else -> "Обруч успешно подключён"
                        },
                    )
                }
            },
            onError = { error ->
                ClientLogger.warn("device_check_failed", "Не удалось проверить обруч на сервере: $error", getCurrentDeviceAddress())
                runOnUiThread {
                    setStatusText("Не удалось проверить устройство: $error")
                }
            },
        )
    }

    fun startAnalysisCollection() {

        if (!isConnected()) {
            setStatusText("Сначала подключите обруч")
            return
        }

        // The checks run in a fixed order: connection first, then device authorization, then
        // login.
        if (!isDeviceAuthorized()) {
            ClientLogger.warn("session_blocked_unauthorized", "Клиент нажал «Начать сеанс», но обруч не разрешён сервером", getCurrentDeviceAddress())
            setStatusText("Это устройство не авторизовано для использования. Обратитесь в поддержку.")
            return
        }

        val token = authSessionStore.getAccessToken()

        if (!authSessionStore.isLoggedIn() || token.isBlank()) {
            setStatusText("Сначала войдите в аккаунт")
            setCurrentScreen(AppScreen.LOGIN)
            return
        }

        setCurrentScreen(AppScreen.CONNECTION)
        setStatusText("Открываем сеанс на сервере...")

        BrainLinkApiClient.startSession(
            accessToken = token,
            macAddress = getCurrentDeviceAddress(),
            deviceName = getCurrentDeviceName(),
            appVersion = getAppVersionName(),
            onSuccess = { result ->
                runOnUiThread {
                    // The session id is set and the end flag is reset before any timer is posted.
                    // Each new session therefore starts unconfirmed.
                    currentAnalysisSessionId = result.sessionId
                    sessionEndConfirmed = false
                    setCollectingAnalysis(true)
                    setCollectionSecondsElapsed(0)
                    setCollectedSamplesCount(0)
                    setStatusText("Идёт сбор данных...")

                    resetAccumulation()

                    // Old callbacks are removed before posting. A second successful start would
                    // otherwise leave two copies of each timer running on the handler.
                    handler.removeCallbacks(collectionTickRunnable)
                    handler.removeCallbacks(flushRunnable)
                    handler.removeCallbacks(safetyNetRunnable)
                    // The tick first fires at 1 s and the flush at 2 s. The safety net fires at 60
                    // * 60 * 1000 = 3,600,000 ms, which is one hour.
                    handler.postDelayed(
                        collectionTickRunnable,
                        1_000L
                    )
                    handler.postDelayed(
                        flushRunnable,
                        2_000L
                    )
                    handler.postDelayed(
                        safetyNetRunnable,
                        60L * 60L * 1_000L
                    )

                    // The cabinet URL is built from the session id and the access token.
                    setCabinetUrl(BrainLinkApiClient.cabinetUrl(result.sessionId, token))
                    setCabinetLoadFailed(false)
                    setCurrentScreen(AppScreen.CABINET)
                }
            },
            onError = { error ->
                ClientLogger.error("session_start_failed", "Не удалось начать сеанс: $error", getCurrentDeviceAddress())
                runOnUiThread {
                    setStatusText("Не удалось начать сеанс: $error")
                }
            },
        )

    }

    fun onCabinetTasksCompleted() {
        ClientLogger.info("cabinet_done", "Клиент прошёл задания в кабинете — открывается отчёт", sessionId = currentAnalysisSessionId)
        // This guard makes a repeated call harmless. openReport still runs even when collection
        // had already stopped.
        if (isCollectingAnalysis()) {
            setCollectingAnalysis(false)
            handler.removeCallbacks(collectionTickRunnable)
            handler.removeCallbacks(flushRunnable)
            handler.removeCallbacks(safetyNetRunnable)
        }
        setCurrentScreen(AppScreen.CONNECTION)
        openReport()
    }

    fun exitCabinetByBack() {
        ClientLogger.info("cabinet_exit_back", "Клиент вышел из сеанса кнопкой «Назад»", sessionId = currentAnalysisSessionId)
        // Unlike the other two cabinet exits, this one calls finishAnalysisCollectionAndUpload
        // instead of only cancelling the timers.
        finishAnalysisCollectionAndUpload()
        setCurrentScreen(AppScreen.CONNECTION)
    }

    /** Конец сеанса на стороне веб-кабинета без финального отчёта. */
    fun onCabinetSessionEndedNoReport() {
        if (isCollectingAnalysis()) {
            setCollectingAnalysis(false)
            handler.removeCallbacks(collectionTickRunnable)
            handler.removeCallbacks(flushRunnable)
            handler.removeCallbacks(safetyNetRunnable)
        }
        setStatusText("Сеанс завершён. Отчёт подготовит куратор.")
        setCurrentScreen(AppScreen.CONNECTION)
    }

    fun fallbackToNativeConnectionScreen(message: String) {
        // Collection is not stopped here. The tick, flush and safety-net callbacks stay posted,
        // and only the screen changes.
        ClientLogger.error("cabinet_load_failed", "Веб-кабинет сеанса не загрузился: $message (сбор данных продолжается в фоне)", sessionId = currentAnalysisSessionId)
        setStatusText(message)
        setCabinetLoadFailed(true)
        setCurrentScreen(AppScreen.CONNECTION)
    }

}
