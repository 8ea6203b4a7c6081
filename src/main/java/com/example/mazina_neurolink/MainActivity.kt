/*
 * Runs the app's single activity: it signs users in, connects to the headband through LinkManager,
 * records its readings during a server-side analysis session and exposes everything as Compose
 * state that the UI reads. Device listener callbacks hand live values to the UI thread and, while
 * isCollectingAnalysis is set, add them to running sums and a sample buffer; main-thread handler
 * runnables flush that buffer to the server every two seconds, count elapsed seconds and force an
 * end after one hour. Connection attempts loop through scan, a 12-second timeout and a 15-second
 * retry delay, bounded by ConnectionRetryHelper. A session must be opened with startSession before
 * collection and is closed with endSession: with retries when the user stops, once on disconnect
 * or logout. It also routes in-app web pages, WebView camera and microphone requests, and app
 * updates.
 */
package com.example.mazina_neurolink

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import android.webkit.PermissionRequest
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.boby.bluetoothconnect.LinkManager
import com.boby.bluetoothconnect.bean.BrainWave
import com.boby.bluetoothconnect.bean.Gravity
import com.boby.bluetoothconnect.classic.bean.BlueConnectDevice
import com.boby.bluetoothconnect.classic.listener.EEGPowerDataListener
import com.boby.bluetoothconnect.classic.listener.OnConnectListener
import com.example.mazina_neurolink.brainlink.BrainLinkManagerFactory
import com.example.mazina_neurolink.connection.ConnectionRetryHelper
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.debug.HiddenModeHelper
import com.example.mazina_neurolink.network.ApkUpdater
import com.example.mazina_neurolink.network.AuthSessionStore
import com.example.mazina_neurolink.network.BrainLinkApiClient
import com.example.mazina_neurolink.network.BrainLinkAuthApi
import com.example.mazina_neurolink.network.ClientLogger
import com.example.mazina_neurolink.network.UpdateChecker
import com.example.mazina_neurolink.network.WebViewHealth
import com.example.mazina_neurolink.permissions.BluetoothPermissionHelper
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Screen, connection and collection state lives in Compose state, so any change redraws the UI.
 * The timers post through a handler on the main looper, so their updates also run on the UI
 * thread.
 *
 * UI state lives here as Compose snapshot state. Most fields have private setters, so outside code
 * can read them but cannot change them.
 */
class MainActivity : ComponentActivity() {
    // Внутреннее состояние BLE-соединения
    private enum class ConnectionState {
        DISCONNECTED,   // Отключено
        CONNECTING,     // Подключение
        CONNECTED       // Подключено
    }

    /**
     * Everything posted here runs on the main thread, including the tick, flush, safety-net and
     * timeout runnables.
     */
    // ── Main (UI) thread ──────────────────────────────────────────────────────
    private val handler = Handler(Looper.getMainLooper())

    internal val hiddenModeHelper = HiddenModeHelper()

    /**
     * Created in onCreate by BrainLinkManagerFactory before setupLinkManager registers listeners;
     * every scan, data-type switch and disconnect goes through it.
     */
    private lateinit var linkManager: LinkManager

    /**
     * Holds the token, user id, e-mail and name. Created before ClientLogger.init and
     * restoreSavedSession, which both read it.
     */
    private lateinit var authSessionStore: AuthSessionStore

    /**
     * Supplies attempt numbers, the attempt limit and canRetry for tryConnect and scheduleRetry;
     * reset at the start of each user-initiated connection flow.
     */
    private lateinit var connectionRetryHelper: ConnectionRetryHelper

    /**
     * Set only when startSession succeeds. It is kept after collection stops, so openReport can
     * still build the report URL; it is cleared only by goToConnectionScreen and logoutToWelcome.
     */
    private var currentAnalysisSessionId: String? = null

    // Счётчики и флаги, которые меняются из потоков отправки и приёма данных
    @Volatile private var consecutiveChunkFailures = 0
    /**
     * Used only to throttle logcat output: a wave is logged on the first call and every 30th; a
     * raw value on the first call and every 2000th.
     */
    @Volatile private var debugRawCount = 0
    @Volatile private var debugWaveCount = 0
    // Guards against overlapping chunk uploads.
    @Volatile private var isSendingChunk = false
    /**
     * Set by endSession success callbacks; openReport reads it to skip a second endSession call.
     * Cleared when a new session starts, on goToConnectionScreen and on logout.
     */
    @Volatile private var sessionEndConfirmed = false

    /**
     * Reset on every successful connection, so the low-battery warning is sent at most once per
     * connection.
     */
    private var lowBatteryLogged = false
    private var poorSignalLogged = false
    /**
     * Start time of the current run of poor signal; 0 means no such run is in progress.
     */
    private var poorSignalSinceMs = 0L
    /**
     * Accumulated inside onRawData itself; only the averaged batch is handed to the UI thread.
     */
    private var rawBatchCount = 0
    private var rawBatchSum = 0.0

    // ---------------------------------------------------------------------------
    // Состояние экрана
    // ---------------------------------------------------------------------------

    // ── Screen state ──────────────────────────────────────────────────────────
    internal var currentScreen by mutableStateOf(AppScreen.WELCOME)

    internal var isLoggedIn by mutableStateOf(false)
        private set
    internal var userName by mutableStateOf("")
        private set

    // ── Connection state ──────────────────────────────────────────────────────
    internal var isConnected by mutableStateOf(false)
        private set
    internal var isScanning by mutableStateOf(false)
        private set
    internal var connectionMessage by mutableStateOf("Обруч не подключён")
        private set
    /**
     * Starts as true so a freshly connected device is not blocked before the server answers;
     * checkDeviceAuthorization may later set it to false.
     */
    internal var isDeviceAuthorized by mutableStateOf(true)

    // ── Helpers ───────────────────────────────────────────────────────────────
    // ── WebView permission bridge (cabinet media) ─────────────────────────────
    // Запрос доступа к камере или микрофону со страницы WebView, ожидающий ответа
    private var pendingMediaRequest: PermissionRequest? = null

    // ── BrainLink signal quality ──────────────────────────────────────────────
    internal var signalValue by mutableIntStateOf(0)
        private set

    // ---- Геттеры/сеттеры, подключённые к обновлению UI ----

    // Подключённое устройство
    private var currentDeviceName: String by mutableStateOf("")
    private var currentDeviceAddress: String by mutableStateOf("")

    // Состояние UI
    private var connectionState by mutableStateOf(ConnectionState.DISCONNECTED)
    /**
     * Shows "—" until the first reading or reset, then one of the labels from signalLabelFromValue
     * or "Нет сигнала".
     */
    var signalLabel by mutableStateOf("—")
        private set

    // ── Analysis collection ───────────────────────────────────────────────────
    // Общий режим анализа в приложении.
    var isCollectingAnalysis by mutableStateOf(false)
        private set
    /**
     * Advanced once per second by collectionTickRunnable while collecting.
     */
    var collectionSecondsElapsed by mutableIntStateOf(0)
        private set
    /**
     * Number of brain-wave readings in the current collection; it is the divisor for the averages
     * in buildCurrentSummary.
     */
    var collectedSamplesCount by mutableIntStateOf(0)
        private set

    // ── Internal web cabinet ──────────────────────────────────────────────────
    // Личный кабинет
    var cabinetUrl by mutableStateOf(BuildConfig.DEFAULT_CABINET_URL)
        private set

    /**
     * Set by fallbackToNativeConnectionScreen when the session cabinet page fails to load;
     * collection keeps running in that case.
     */
    var cabinetLoadFailed by mutableStateOf(false)

    // Адрес открытой страницы сайта и экран, на который нужно вернуться
    var webPageUrl by mutableStateOf("")
        private set

    // Экран, на который нужно вернуться после закрытия веб-страницы
    private var webPageReturnScreen: AppScreen = AppScreen.CONNECTION

    // Текст статуса
    internal var statusText by mutableStateOf("")

    // ── Registration / login ──────────────────────────────────────────────────
    // Регистрация — поля формы
    var registerName by mutableStateOf("")
    var registerPhone by mutableStateOf("")
    var registerEmail by mutableStateOf("")
    var registerPassword by mutableStateOf("")
    var registerPasswordConfirm by mutableStateOf("")

    // Согласие с правилами/условиями
    var registerConsent by mutableStateOf(false)

    // ── App update / WebView availability ─────────────────────────────────────
    var updateOffer by mutableStateOf<UpdateChecker.UpdateInfo?>(null)

    /**
     * Null when no download is running; otherwise the last percent reported by ApkUpdater.
     */
    var updateProgress by mutableStateOf<Int?>(null)
        private set

    var updateError by mutableStateOf("")
        private set

    // Диагностика WebView — проверяется на старте приложения.
    var webViewIssue by mutableStateOf<WebViewHealth.Info?>(null)

    // Нет Play Store для обновления WebView.
    var webViewNoPlayStore by mutableStateOf(false)

    // Проверка обновлений
    internal var nextUpdateCheckAt = 0L

    // Вход — поля формы
    var loginEmail by mutableStateOf("")
    var loginPassword by mutableStateOf("")

    // ── Device info screen ────────────────────────────────────────────────────
    // Телеметрия
    var batteryCapacity by mutableIntStateOf(0)
        private set
    /**
     * -1 until the first brain-wave reading; after that it is at least 0 because of coerceAtLeast.
     */
    var heartRate by mutableIntStateOf(-1)
        private set
    var temperature by mutableStateOf(0.0f)
        private set
    var ap by mutableIntStateOf(0)
        private set
    var grind by mutableIntStateOf(0)
        private set
    var hardwareVersion by mutableStateOf("—")
        private set
    var hrvText by mutableStateOf("—")
        private set
    var rawValue by mutableIntStateOf(0)
        private set
    var gravityX by mutableIntStateOf(0)
        private set
    var gravityY by mutableIntStateOf(0)
        private set
    var gravityZ by mutableIntStateOf(0)
        private set
    /**
     * Placeholder until the first RR callback replaces it.
     */
    var rrText by mutableStateOf("-R-R••")
        private set
    /**
     * Latest HRV list from the device; shown as its last five values and sent whole in every
     * summary.
     */
    private var latestHrvValues: List<Int> = emptyList()

    // EEG сигнал
    var attention by mutableIntStateOf(0)
        private set
    var meditation by mutableIntStateOf(0)
        private set
    private var delta by mutableIntStateOf(0)
    private var theta by mutableIntStateOf(0)
    private var lowAlpha by mutableIntStateOf(0)
    private var highAlpha by mutableIntStateOf(0)
    private var lowBeta by mutableIntStateOf(0)
    private var highBeta by mutableIntStateOf(0)
    private var lowGamma by mutableIntStateOf(0)
    private var middleGamma by mutableIntStateOf(0)

    // ── Collection accumulators ───────────────────────────────────────────────
    // Суммы для расчёта средних значений
    private var attentionSum by mutableDoubleStateOf(0.0)
    private var meditationSum by mutableDoubleStateOf(0.0)
    private var deltaSum by mutableDoubleStateOf(0.0)
    private var thetaSum by mutableDoubleStateOf(0.0)
    private var lowAlphaSum by mutableDoubleStateOf(0.0)
    private var highAlphaSum by mutableDoubleStateOf(0.0)
    private var lowBetaSum by mutableDoubleStateOf(0.0)
    private var highBetaSum by mutableDoubleStateOf(0.0)
    private var lowGammaSum by mutableDoubleStateOf(0.0)
    private var middleGammaSum by mutableDoubleStateOf(0.0)
    private var signalSum by mutableDoubleStateOf(0.0)
    private var batteryCapacitySum by mutableDoubleStateOf(0.0)
    private var heartRateSum by mutableDoubleStateOf(0.0)
    private var temperatureSum by mutableDoubleStateOf(0.0)
    private var apSum by mutableDoubleStateOf(0.0)
    private var grindSum by mutableDoubleStateOf(0.0)
    /**
     * Raw, gravity and RR data arrive through separate callbacks at their own rates, so each has
     * its own sample counter instead of collectedSamplesCount.
     */
    private var rawSum by mutableDoubleStateOf(0.0)
    private var rawSamplesCount by mutableIntStateOf(0)
    private var gravityXSum by mutableDoubleStateOf(0.0)
    private var gravityYSum by mutableDoubleStateOf(0.0)
    private var gravityZSum by mutableDoubleStateOf(0.0)
    private var gravitySamplesCount by mutableIntStateOf(0)
    private var rrSum by mutableDoubleStateOf(0.0)
    private var rrSamplesCount by mutableIntStateOf(0)

    // Сбор данных для анализа
    // Отсчёты, накопленные во время сбора; отправляются на сервер chunk'ами
    private val collectedSamples = mutableListOf<BrainLinkApiClient.BrainSamplePoint>()

    /**
     * Set on connect and nulled on loss or scan start; logoutToWelcome and onDestroy use it to
     * disconnect.
     */
    private var currentDevice: BlueConnectDevice? = null

    // ---------------------------------------------------------------------------
    // Версия приложения
    // ---------------------------------------------------------------------------

    // Версия приложения из PackageManager

    private val appVersionName: String by lazy {
        try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    // ---------------------------------------------------------------------------
    // Runnables
    // ---------------------------------------------------------------------------

    // ── Timers ────────────────────────────────────────────────────────────────
    private val collectionTickRunnable = object : Runnable {
        override fun run() {
            // A run already queued when collection stopped exits here without re-posting, which
            // ends the loop.
            // Clearing isCollectingAnalysis ends this chain: a pending run returns without
            // counting or re-posting. Posting the runnable again while a chain is pending would
            // start a second chain and count two seconds per second.
            if (!isCollectingAnalysis) return
            collectionSecondsElapsed += 1
            handler.postDelayed(this, 1_000L)
        }
    }

    /**
     * Sends a chunk every FLUSH_INTERVAL_MS, e.g. at 2 s, 4 s, 6 s after the session starts. It
     * re-posts itself after each send, and a run that finds collection off stops the chain.
     */
    private val flushRunnable = object : Runnable {
        override fun run() {
            if (!isCollectingAnalysis) return
            sendCollectedSamplesChunk()
            handler.postDelayed(this, FLUSH_INTERVAL_MS)
        }
    }

    // Останавливает сбор, если он длится слишком долго
    // Страховка: принудительно завершить сбор и загрузить всё накопленное.
    private val safetyNetRunnable = Runnable { finishAnalysisCollectionAndUpload() }

    // Таймаут попытки подключения: если обруч так и не найден,
    // попытка считается неудачной и планируется повтор.
    private val connectionAttemptTimeoutRunnable = Runnable {
        // Runs 12 seconds after tryConnect starts a scan. The check means a timeout that fires
        // after the device connected, or after the user stopped scanning, does nothing.
        if (!isConnected && isScanning) {
            ClientLogger.warn(
                "scan_timeout",
                "Обруч не найден за 12 сек " +
                    "(попытка ${connectionRetryHelper.currentAttempt}): выключен, далеко от телефона " +
                    "или уже подключён к другому устройству",
            )
            onConnectionFailed("Время ожидания подключения истекло")
            scheduleRetry()
        }
    }

    // ── Activity Result Launchers ─────────────────────────────────────────────
    private val mediaPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The request is taken and cleared before granting, so a later request cannot be answered
        // twice; grantCabinetMedia rechecks which permissions the user actually gave.
        val request = pendingMediaRequest ?: return@registerForActivityResult
        pendingMediaRequest = null
        grantCabinetMedia(request)
    }

    // ---------------------------------------------------------------------------
    // Разрешения
    // ---------------------------------------------------------------------------

    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The result map is ignored; the helper re-reads the missing permissions, so any that are
        // still absent count as refused.
        val missing = BluetoothPermissionHelper.getMissingPermissions(this)
        if (missing.isEmpty()) {
            ClientLogger.info("permissions_granted", "Клиент выдал разрешения Bluetooth")
            statusText = ""
            startConnectionFlow()
        } else {
            // Right after a refusal, a permission for which Android offers no rationale is treated
            // as permanently denied, and only the settings screen can enable it.
            val permanentlyDenied = missing.any { !shouldShowRequestPermissionRationale(it) }
            ClientLogger.error(
                "permissions_denied",
                if (permanentlyDenied)
                    "Клиент запретил разрешения Bluetooth насовсем — открыты настройки приложения, нужно включить вручную"
                else
                    "Клиент отказал в разрешениях Bluetooth — без них обруч не найти",
                details = missing.joinToString(),
            )
            statusText =
                if (permanentlyDenied)
                    "Системе нужны разрешения Bluetooth для подключения к обручу. " +
                        "Сейчас откроются настройки приложения."
                else
                    BluetoothPermissionHelper.buildMissingPermissionsMessage(this, missing)
            if (permanentlyDenied) openAppPermissionSettings()
        }
    }

    companion object {
        /**
         * Chunk upload period: 2,000 ms.
         */
        private const val FLUSH_INTERVAL_MS   = 2_000L
        /**
         * endSession is tried at most 3 times on the user stop path.
         */
        private const val MAX_END_SESSION_ATTEMPTS = 3
        /**
         * Raw values are averaged per 64 samples before reaching the UI thread.
         */
        private const val RAW_BATCH_SIZE      = 64
        /**
         * 60 × 60 × 1000 = 3,600,000 ms, so one hour at most per collection.
         */
        private const val SAFETY_NET_MAX_DURATION_MS = 60 * 60 * 1000L
        /**
         * 10 × 60 × 1000 = 600,000 ms between update checks in onResume.
         */
        private const val UPDATE_CHECK_INTERVAL_MS = 10 * 60 * 1000L
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        internal const val UPDATE_LATER_MS = 24 * 60 * 60 * 1000L
    }

    // ---- Системные штуки ----
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Locks the activity to landscape and keeps the screen on while it is visible, including
        // during long collections.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Создаем BLE-менеджер и помощник повторных подключений
        linkManager = BrainLinkManagerFactory.create(applicationContext)
        connectionRetryHelper = ConnectionRetryHelper()

        authSessionStore = AuthSessionStore(applicationContext)

        // The token and e-mail are passed as lambdas, so every log entry reads the current session
        // values, including after login or logout.
        ClientLogger.init(
            applicationContext,
            appVersionName,
            { authSessionStore.accessToken },
            { authSessionStore.email }
        )
        // environmentSummary reads authSessionStore and permissions, so it must run after the
        // store is created.
        ClientLogger.info("app_start", "Приложение открыто", details = environmentSummary())

        restoreSavedSession()

        // Listeners must be set before any scan can start; scans only start later from user
        // actions.
        setupLinkManager()

        // Проверяем, что WebView в порядке.
        checkWebView(logVersion = true)

        // Every state field is read inside composition. A change to any of them recomposes
        // the screen with the new values.
        setContent {
            MaterialTheme {
                // Every state field is read during composition, so any change to them redraws the
                // screen.
                MainActivitySurfaceContent(this@MainActivity)()
            }
        }
    }

    private fun restoreSavedSession() {
        // With no saved session the activity stays on the WELCOME screen.
        if (!authSessionStore.isLoggedIn) return

        isLoggedIn = true
        userName = authSessionStore.name
            .ifBlank { authSessionStore.email.substringBefore("@").ifBlank { "Пользователь" } }

        currentScreen = AppScreen.CONNECTION
        statusText = "Сессия восстановлена"
    }

    private fun setupLinkManager() {
        linkManager.setOnConnectListener(
            object : OnConnectListener {
                // Listener callbacks may come from outside the main thread, so each state change
                // is posted with runOnUiThread.
                override fun onConnectStart(device: BlueConnectDevice) {
                    runOnUiThread {
                        connectionMessage = "Поиск и подключение к обручу..."
                    }
                }

                override fun onConnectting(device: BlueConnectDevice) {
                    runOnUiThread {
                        connectionMessage = "Подключение к обручу Almazina NeuroLink..."
                    }
                }
                override fun onConnectSuccess(device: BlueConnectDevice) {
                    // Logged before the UI update so the connect event is recorded even if the UI
                    // work is delayed.
                    ClientLogger.info(
                        event = "connected",
                        message = "Обруч подключён по Bluetooth",
                        device = device.address,
                    )
                    runOnUiThread {
                        // Clearing these means a poor signal or low battery on the new connection
                        // is logged afresh.
                        poorSignalSinceMs = 0L
                        poorSignalLogged = false
                        lowBatteryLogged = false
                        // Removes the pending scan timeout and retry, so a stale timeout cannot
                        // mark this live connection as failed or start another scan.
                        cancelPendingConnectionRunnables()
                        currentDevice = device
                        currentDeviceName = "Almazina NeuroLink"
                        currentDeviceAddress = device.address ?: "—"
                        // Asked before the device is marked connected; any exception from the
                        // switch is swallowed inside.
                        enableProDataChannels()
                        isConnected = true
                        isScanning = false
                        isDeviceAuthorized = true
                        connectionMessage = "Обруч успешно подключён"

                        // Reuses the last known signal value so the label is consistent with
                        // signalValue at once.
                        signalLabel = signalLabelFromValue(signalValue)
                        // Runs after the success message is set, so the server's verdict can
                        // replace that message.
                        checkDeviceAuthorization()
                    }
                }

                override fun onConnectFailed(device: BlueConnectDevice) {
                    ClientLogger.warn(
                        event = "connect_failed",
                        message = "Обруч найден, но Bluetooth-подключение не удалось",
                        device = device.address,
                    )
                    runOnUiThread {
                        // Only the timeout is cancelled here; scheduleRetry then posts a new
                        // retry.
                        cancelConnectionAttemptTimeout()
                        onConnectionFailed("Не удалось подключиться к обручу Almazina NeuroLink")
                        scheduleRetry()
                    }
                }

                override fun onConnectionLost(device: BlueConnectDevice) {
                    runOnUiThread {
                        // Read before anything is reset, so the log can say whether a session was
                        // running and for how long.
                        val wasAnalyzing = isCollectingAnalysis
                        val elapsed = collectionSecondsElapsed
                        val sessionId = currentAnalysisSessionId
                        ClientLogger.warn(
                            event = "connection_lost",
                            message = if (wasAnalyzing) {
                                "Связь с обручем потеряна во время сеанса (через $elapsed сек) — сеанс прерван. " +
                                    "Обычно: разрядился обруч, далеко от телефона или его сняли"
                            } else {
                                "Связь с обручем потеряна"
                            },
                            device = device.address,
                            sessionId = sessionId,
                        )
                        // Clears any pending timeout or retry; after a loss the user must start
                        // connecting again.
                        cancelPendingConnectionRunnables()
                        currentDevice = null
                        currentDeviceName = "Almazina NeuroLink"
                        currentDeviceAddress = "—"
                        isConnected = false
                        isScanning = false
                        connectionMessage = "Соединение с обручем потеряно"
                        signalValue = 0
                        signalLabel = "Нет сигнала"
                        // Ends collection and makes one attempt to finalize the server session
                        // with reason "disconnected"; it does nothing if no collection is running.
                        stopAnalysisDueToDisconnect()
                    }
                }

                override fun onError(e: Exception) {
                    // Uses currentDeviceAddress because the exception carries no device.
                    ClientLogger.error(
                        event = "bt_error",
                        message = "Ошибка Bluetooth: ${e.message ?: e.javaClass.simpleName}",
                        device = currentDeviceAddress,
                    )
                    runOnUiThread {
                        // Same failure path as onConnectFailed: cancel the timeout, show the
                        // error, and schedule a retry if attempts remain.
                        cancelConnectionAttemptTimeout()
                        onConnectionFailed(e.message ?: "Ошибка подключения")
                        scheduleRetry()
                    }
                }
            }
        )

        linkManager.setMultiEEGPowerDataListener(
            object : EEGPowerDataListener {
                override fun onBrainWavedata(address: String, brainWave: BrainWave) {
                    debugWaveCount++
                    if (debugWaveCount == 1 || debugWaveCount % 30 == 0) {
                        Log.i(
                            "NeuroLinkData",
                            "brainwave #$debugWaveCount signal=${brainWave.signal} " +
                                "att=${brainWave.att} med=${brainWave.med} " +
                                "battery=${brainWave.batteryCapacity}",
                        )
                    }
                    runOnUiThread {
                        // Attention and meditation are bounded to 0..100 and signal to 0..200
                        // before display or accumulation.
                        attention = brainWave.att.coerceIn(0, 100)
                        meditation = brainWave.med.coerceIn(0, 100)
                        signalValue = brainWave.signal.coerceIn(0, 200)
                        signalLabel = signalLabelFromValue(signalValue)
                        // Runs with the clamped value, so the poor-signal log sees the same number
                        // the UI shows.
                        trackSignalForLog(signalValue)

                        delta = brainWave.delta
                        theta = brainWave.theta
                        lowAlpha = brainWave.lowAlpha
                        highAlpha = brainWave.highAlpha
                        lowBeta = brainWave.lowBeta
                        highBeta = brainWave.highBeta
                        lowGamma = brainWave.lowGamma
                        middleGamma = brainWave.middleGamma

                        batteryCapacity = brainWave.batteryCapacity.coerceIn(0, 100)
                        // Warns once per connection when battery is 1..15 %; 0 is excluded.
                        if (batteryCapacity in 1..15 && !lowBatteryLogged) {
                            lowBatteryLogged = true
                            ClientLogger.warn(
                                event = "battery_low",
                                message = "Низкий заряд обруча: ${batteryCapacity}% — связь может оборваться",
                                device = currentDeviceAddress,
                            )
                        }
                        heartRate = brainWave.heartRate.coerceAtLeast(0)
                        temperature = brainWave.temperature
                        ap = brainWave.ap
                        grind = brainWave.grind
                        hardwareVersion = brainWave.hardwareversion?.toString() ?: "—"
                        // A null HRV array becomes an empty list; the text then shows "[]",
                        // because joinToString with a prefix and postfix is never blank.
                        latestHrvValues = brainWave.hrv?.toList().orEmpty()
                        hrvText = latestHrvValues
                            .takeLast(5)
                            .joinToString(prefix = "[", postfix = "]")
                            .ifBlank { "—" }

                        // Uses the values just stored, so the sums, the sample and the UI agree
                        // for this reading.
                        if (isCollectingAnalysis) {
                            collectedSamplesCount += 1

                            attentionSum += attention
                            meditationSum += meditation
                            signalSum += signalValue

                            deltaSum += delta
                            thetaSum += theta
                            lowAlphaSum += lowAlpha
                            highAlphaSum += highAlpha
                            lowBetaSum += lowBeta
                            highBetaSum += highBeta
                            lowGammaSum += lowGamma
                            middleGammaSum += middleGamma

                            batteryCapacitySum += batteryCapacity
                            heartRateSum += heartRate
                            temperatureSum += temperature
                            apSum += ap
                            grindSum += grind

                            // Each sample is stamped with the current UTC time as an ISO-8601
                            // string when it is handled on the UI thread.
                            collectedSamples.add(
                                BrainLinkApiClient.BrainSamplePoint(
                                    recordedAt = OffsetDateTime.now(ZoneOffset.UTC).toString(),
                                    attention = attention,
                                    meditation = meditation,
                                    delta = delta,
                                    theta = theta,
                                    lowAlpha = lowAlpha,
                                    highAlpha = highAlpha,
                                    lowBeta = lowBeta,
                                    highBeta = highBeta,
                                    lowGamma = lowGamma,
                                    middleGamma = middleGamma,
                                    signalLevel = signalValue,
                                )
                            )
                        }
                    }
                }

                override fun onRawData(address: String, value: Int) {
                    debugRawCount++
                    if (debugRawCount == 1 || debugRawCount % 2000 == 0) {
                        Log.i("NeuroLinkData", "raw #$debugRawCount value=$value")
                    }
                    // Raw samples are summed in batches of 64 before being passed to the UI thread
                    rawBatchSum += value
                    rawBatchCount++
                    if (rawBatchCount >= RAW_BATCH_SIZE) {
                        // The totals are copied and zeroed before posting, so the next batch
                        // starts clean while the UI thread uses the copies.
                        val batchSum = rawBatchSum
                        val batchCount = rawBatchCount
                        rawBatchSum = 0.0
                        rawBatchCount = 0
                        runOnUiThread {
                            rawValue = (batchSum / batchCount).toInt()
                            if (isCollectingAnalysis) {
                                rawSamplesCount += batchCount
                                rawSum += batchSum
                            }
                        }
                    }
                }

                override fun onGravity(address: String, gravity: Gravity) {
                    runOnUiThread {
                        // Gravity is accumulated per callback with its own counter, and its
                        // average is used only if at least one reading arrived.
                        gravityX = gravity.X
                        gravityY = gravity.Y
                        gravityZ = gravity.Z

                        if (isCollectingAnalysis) {
                            gravitySamplesCount += 1
                            gravityXSum += gravity.X
                            gravityYSum += gravity.Y
                            gravityZSum += gravity.Z
                        }
                    }
                }

                override fun onRR(address: String, rrList: ArrayList<Int>, rr: Int) {
                    runOnUiThread {
                        // Copies the list before reading it.
                        val safeList = rrList.toList()

                        // Shows the last five RR values, e.g. [810, 790, 805, 800, 795], or the
                        // single rr value when the list is empty.
                        rrText = if (safeList.isNotEmpty()) {
                            safeList
                                .takeLast(5)
                                .joinToString(prefix = "[", postfix = "]")
                        } else {
                            rr.toString()
                        }

                        if (isCollectingAnalysis) {
                            // A list adds all its entries, e.g. three values summing to 2,400 add
                            // 3 to the count and 2,400 to the sum; a single rr counts only when
                            // positive.
                            if (safeList.isNotEmpty()) {
                                rrSamplesCount += safeList.size
                                rrSum += safeList.sum()
                            } else if (rr > 0) {
                                rrSamplesCount += 1
                                rrSum += rr
                            }
                        }
                    }
                }
            }
        )
    }

    private fun enableProDataChannels() {
        // Switches the headset to data type 13; failures are ignored
        try {
            // Called from onConnectSuccess on each new connection.
            linkManager.setDataType(13)
        } catch (_: Exception) {
        }
    }

    fun registerUser() {
        // Checks run in a fixed order and stop at the first failure: blank fields, e-mail format,
        // consent, matching passwords, then a minimum of 6 characters.
        if (registerName.isBlank() ||
            registerPhone.isBlank() ||
            registerEmail.isBlank() ||
            registerPassword.isBlank() ||
            registerPasswordConfirm.isBlank()
        ) {
            statusText = "Заполните все поля"
            return
        }

        val emailValue = registerEmail.trim()
        // Uses Android's Patterns.EMAIL_ADDRESS on the trimmed text; the trimmed e-mail is what is
        // sent.
        val isValidEmail = Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()
        if (!isValidEmail) {
            statusText = "Введите корректный e-mail"
            return
        }

        if (!registerConsent) {
            statusText = "Отметьте согласие на обработку персональных данных"
            return
        }

        if (registerPassword != registerPasswordConfirm) {
            statusText = "Пароли не совпадают"
            return
        }

        val isPasswordLongEnough = registerPassword.length >= 6
        if (!isPasswordLongEnough) {
            statusText = "Пароль должен быть не короче 6 символов"
            return
        }

        // Shown at once; the server callbacks replace it with the outcome.
        statusText = "Регистрируем пользователя..."

        BrainLinkAuthApi.register(
            accountName = registerName.trim(),
            phone = registerPhone.trim(),
            email = registerEmail.trim(),
            password = registerPassword,
            passwordConfirm = registerPasswordConfirm,
            consentPersonalData = registerConsent,
            onSuccess = {
                // После /register сразу логинимся теми же данными
                BrainLinkAuthApi.login(
                    emailOrPhone = registerEmail.trim(),
                    password = registerPassword,
                    onSuccess = { loginResult ->
                        authSessionStore.saveSession(
                            accessToken = loginResult.accessToken,
                            userId = loginResult.userId,
                            email = loginResult.email,
                            name = loginResult.name.ifBlank { registerName.trim() },
                        )

                        runOnUiThread {
                            // The session is saved in the callback before switching threads; only
                            // the UI fields are updated on the UI thread.
                            userName =
                                loginResult.name.ifBlank { registerName.trim() }
                            isLoggedIn = true
                            statusText = "Регистрация успешна"
                            goToConnectionScreen()
                        }
                    },
                    onError = { message ->
                        runOnUiThread {
                            // Registration succeeded but the automatic login did not, so the user
                            // is sent to LOGIN with the e-mail already filled in.
                            statusText = "Регистрация прошла, но вход не выполнен: $message"
                            currentScreen = AppScreen.LOGIN
                            loginEmail = registerEmail.trim()
                        }
                    },
                )
            },
            onError = { message ->
                ClientLogger.warn(
                    event = "register_failed",
                    message = "Регистрация не прошла: $message",
                    details = "Почта: ${registerEmail.trim()}",
                )
                runOnUiThread {
                    // The server's message is shown unchanged.
                    statusText = message
                }
            },
        )
    }

    fun loginUser() {
        // Only an e-mail is accepted here, although the API parameter is emailOrPhone.
        if (loginEmail.isBlank() || loginPassword.isBlank()) {
            statusText = "Введите почту и пароль"
            return
        }

        val isValidEmail = Patterns.EMAIL_ADDRESS.matcher(loginEmail.trim()).matches()
        if (!isValidEmail) {
            statusText = "Введите корректный e-mail"
            return
        }

        statusText = "Выполняем вход..."

        BrainLinkAuthApi.login(
            emailOrPhone = loginEmail.trim(),
            password = loginPassword,
            onSuccess = { result ->
                authSessionStore.saveSession(
                    accessToken = result.accessToken,
                    userId = result.userId,
                    email = result.email,
                    name = result.name.ifBlank { result.email.substringBefore("@") },
                )

                runOnUiThread {
                    // The stored name falls back to the e-mail prefix, which may be blank; the
                    // displayed name adds "Пользователь" as the final fallback.
                    userName =
                        result.name.ifBlank { result.email.substringBefore("@").ifBlank { "Пользователь" } }
                    isLoggedIn = true
                    statusText = "Вход выполнен"
                    goToConnectionScreen()
                }
            },
            onError = { message ->
                ClientLogger.warn(
                    event = "login_failed",
                    message = "Не удалось войти: $message",
                    details = "Почта: ${loginEmail.trim()}",
                )
                runOnUiThread {
                    // On failure the password field is left as typed.
                    statusText = message
                }
            },
        )
    }

    fun requestPasswordResetCode(email: String) {
        if (email.isBlank()) {
            statusText = "Введите почту"
            return
        }
        statusText = "Отправляем письмо..."
        BrainLinkAuthApi.requestPasswordResetCode(
            email = email,
            onSuccess = { devCode ->
                runOnUiThread {
                    // A non-blank devCode from the server is shown in the status line; otherwise
                    // only that the letter was sent.
                    statusText =
                        if (devCode.isNotBlank()) {
                            "Код отправлен. Код (тест-режим): $devCode"
                        } else {
                            "Письмо отправлено"
                        }
                }
            },
            onError = { message ->
                runOnUiThread {
                    statusText = "Не удалось отправить письмо: $message"
                }
            },
        )
    }

    fun confirmPasswordReset(
        email: String,
        code: String,
        newPassword: String,
        confirmPassword: String,
    ) {
        // Same rules as registration: all fields filled, passwords equal, at least 6 characters.
        if (email.isBlank() || code.isBlank() || newPassword.isBlank() || confirmPassword.isBlank()) {
            statusText = "Заполните все поля"
            return
        }
        if (newPassword != confirmPassword) {
            statusText = "Пароли не совпадают"
            return
        }
        if (newPassword.length < 6) {
            statusText = "Пароль должен быть не короче 6 символов"
            return
        }

        statusText = "Сбрасываем пароль..."
        BrainLinkAuthApi.resetPassword(
            email = email,
            code = code,
            newPassword = newPassword,
            newPasswordConfirm = confirmPassword,
            onSuccess = {
                runOnUiThread {
                    // After a reset the user goes to LOGIN with the e-mail filled in and the
                    // password cleared.
                    statusText = "Пароль изменён. Войдите с новым паролем"
                    loginEmail = email
                    loginPassword = ""
                    currentScreen = AppScreen.LOGIN
                }
            },
            onError = { message ->
                runOnUiThread {
                    statusText = "Не удалось сбросить пароль: $message"
                }
            },
        )
    }

    private fun goToConnectionScreen() {
        // Resets connection and collection state to a fresh start after login or registration; it
        // does not stop a scan or disconnect the device.
        currentScreen = AppScreen.CONNECTION

        isConnected = false
        isScanning = false
        isDeviceAuthorized = true
        connectionMessage = "Обруч не подключён"
        signalValue = 0
        signalLabel = "Нет сигнала"
        isCollectingAnalysis = false
        collectionSecondsElapsed = 0
        collectedSamplesCount = 0
        currentDevice = null
        currentDeviceName = "Sample NeuroLink"
        currentDeviceAddress = "—"
        currentAnalysisSessionId = null
        sessionEndConfirmed = false

        // Clearing the cabinet URL means no session page is left from a previous account.
        cabinetUrl = ""
        cabinetLoadFailed = false

        // Clears the sums and sample buffer; collectedSamplesCount is reset separately above.
        resetAccumulation()
    }

    fun checkPermissionsAndConnect() {
        val missingPermissions =
            BluetoothPermissionHelper.getMissingPermissions(this)

        // With every permission present it connects at once; otherwise the dialog result arrives
        // in permissionLauncher, which repeats the check.
        if (missingPermissions.isEmpty()) {
            statusText = ""
            startConnectionFlow()
        } else {
            ClientLogger.info(
                event = "permissions_requested",
                message = "Запрошены разрешения Bluetooth у клиента",
                details = missingPermissions.joinToString(),
            )
            statusText =
                BluetoothPermissionHelper.buildMissingPermissionsMessage(this, missingPermissions)
            permissionLauncher.launch(missingPermissions.toTypedArray())
        }
    }

    private fun startConnectionFlow() {
        // Ignores repeated taps while a scan, a pending retry or a connection is active.
        if (isScanning || isConnected) {
            return
        }
        // Bluetooth off stops the flow here, before any retry state is touched.
        if (!isBluetoothEnabled()) {
            ClientLogger.error(
                event = "bluetooth_off",
                message = "Bluetooth на телефоне выключен — поиск обруча невозможен",
            )
            connectionMessage = "Bluetooth выключен"
            statusText = "Включите Bluetooth на телефоне и нажмите «Подключение» ещё раз"
            return
        }
        // Without location the scan usually finds nothing, but it is still attempted
        if (!isLocationEnabledForBleScan()) {
            ClientLogger.warn(
                event = "location_off",
                message =
                    "Геолокация на телефоне выключена — на Android ${Build.VERSION.RELEASE} " +
                        "поиск обруча без неё обычно не работает",
            )
            statusText =
                "Если обруч не находится — включите геолокацию (местоположение) на телефоне"
        }

        // Drops any timeout or retry from an earlier flow before the attempt counter is reset.
        cancelPendingConnectionRunnables()
        connectionRetryHelper.reset()
        tryConnect()
    }

    private fun tryConnect() {
        // The same limit is checked in scheduleRetry; both give up with the same message.
        if (!connectionRetryHelper.canRetry()) {
            ClientLogger.error("connect_gave_up", "Подключиться к обручу не удалось после всех попыток")
            isScanning = false
            connectionMessage = "Подключение не удалось.\nПроверьте, включён ли обруч и правильно ли он надет."
            return
        }

        // Each call uses up one attempt; the number is shown as "attempt N/max".
        val attemptNumber = connectionRetryHelper.nextAttempt()
        ClientLogger.info("scan_start", "Поиск обруча, попытка $attemptNumber из ${connectionRetryHelper.maxAttempts}")

        isScanning = true

        currentDevice = null
        currentDeviceAddress = "—"

        connectionMessage = "Поиск обруча... попытка $attemptNumber/${connectionRetryHelper.maxAttempts}"

        try {
            // Stops any previous scan first; errors from stopping are ignored.
            linkManager.stopScan()
        } catch (_: Exception) {
            // ошибку остановки сканирования игнорируем
        }

        try {
            linkManager.startScan()
            // Arms the 12-second timeout only after startScan returned without an exception.
            handler.postDelayed(
                connectionAttemptTimeoutRunnable,
                12_000L,
            )
        } catch (e: Exception) {
            // If the scan cannot start, the attempt counts as failed and a retry is scheduled,
            // like a timeout.
            ClientLogger.error("scan_failed", "Не удалось запустить поиск Bluetooth: ${e.message ?: e.javaClass.simpleName}")
            runOnUiThread {
                onConnectionFailed(e.message ?: "Не удалось запустить поиск")
                scheduleRetry()
            }
        }
    }

    private fun scheduleRetry() {
        if (!connectionRetryHelper.canRetry()) {
            ClientLogger.error("connect_gave_up", "Подключиться к обручу не удалось после всех попыток")
            isScanning = false
            connectionMessage = "Подключение не удалось.\nПроверьте, включён ли обруч и правильно ли он надет."
            return
        }

        // Waits 15 seconds before the next tryConnect. Example: attempt 1 times out at 12 s,
        // attempt 2 starts at about 27 s.
        handler.postDelayed(
            retryConnectRunnable,
            15_000L
        )
    }

    private val retryConnectRunnable = Runnable {
        // Does nothing if a connection succeeded in the meantime.
        if (!isConnected) {
            tryConnect()
        }
    }

    private fun onConnectionFailed(message: String) {

        isConnected = false
        // isScanning stays true after a failure, so startConnectionFlow ignores taps while a retry
        // is pending; stopConnectionFlow or a give-up message clears it.
        isScanning = true

        connectionMessage =
            "Ошибка подключения: $message"

        // Stops the failed scan; tryConnect starts a new one on the next attempt.
        stopScanSafely()
    }

    private fun cancelConnectionAttemptTimeout() {
        // Cancels only the timeout; a retry already posted by scheduleRetry stays queued.
        handler.removeCallbacks(connectionAttemptTimeoutRunnable)
    }

    private fun cancelPendingConnectionRunnables() {
        handler.removeCallbacks(connectionAttemptTimeoutRunnable)
        handler.removeCallbacks(retryConnectRunnable)
    }

    private fun stopScanSafely() {
        try {
            linkManager.stopScan()
        } catch (_: Exception) {}
    }

    fun stopConnectionFlow() {
        // Removes both the timeout and the retry, so no further attempt starts on its own.
        cancelPendingConnectionRunnables()
        stopScanSafely()

        isScanning = false

        // A live connection keeps its message; only scanning is stopped.
        if (!isConnected) {
            connectionMessage = "Подключение остановлено"
        }

        statusText = "Подключение остановлено пользователем"
        ClientLogger.info("connect_stopped", "Клиент остановил поиск обруча")
    }

    private fun checkDeviceAuthorization() {
        val token = authSessionStore.accessToken
        // Without a token the server check is skipped and isDeviceAuthorized stays as
        // onConnectSuccess set it, true.
        if (token.isBlank()) return

        BrainLinkApiClient.activateOrCheckDevice(
            accessToken = token,
            macAddress = currentDeviceAddress,
            deviceName = currentDeviceName,
            onSuccess = { result ->
                if (!result.authorized) {
                    ClientLogger.error(
                        "device_rejected_app",
                        "Клиенту показано: «${result.message}»",
                        currentDeviceAddress,
                    )
                }
                runOnUiThread {
                    isDeviceAuthorized = result.authorized
                    // Unauthorized takes priority over subscription state; an authorized device
                    // without full-report access still connects, with a warning about the report.
                    connectionMessage =
                        when {
                            !result.authorized -> result.message.ifBlank { "Устройство не авторизовано" }
                            !result.canUseFullReport -> "Обруч подключён. Пробный период или подписка не активны — отчёт будет недоступен."
                            else -> "Обруч успешно подключён"
                        }
                }
            },
            onError = { error ->
                ClientLogger.warn("device_check_failed", "Не удалось проверить обруч на сервере: $error", currentDeviceAddress)
                runOnUiThread {
                    // A failed check leaves isDeviceAuthorized unchanged, so collection is still
                    // allowed.
                    statusText = "Не удалось проверить устройство: $error"
                }
            },
        )
    }

    fun startAnalysisCollection() {

        // Checks run in order: connected, authorized, then logged in with a token; a missing login
        // sends the user to LOGIN.
        if (!isConnected) {
            statusText = "Сначала подключите обруч"
            return
        }

        if (!isDeviceAuthorized) {
            ClientLogger.warn("session_blocked_unauthorized", "Клиент нажал «Начать сеанс», но обруч не разрешён сервером", currentDeviceAddress)
            statusText = "Это устройство не авторизовано для использования. Обратитесь в поддержку."
            return
        }

        val token = authSessionStore.accessToken

        if (!authSessionStore.isLoggedIn || token.isBlank()) {
            statusText = "Сначала войдите в аккаунт"
            currentScreen = AppScreen.LOGIN
            return
        }

        currentScreen = AppScreen.CONNECTION
        statusText = "Открываем сеанс на сервере..."

        BrainLinkApiClient.startSession(
            accessToken = token,
            macAddress = currentDeviceAddress,
            deviceName = currentDeviceName,
            appVersion = appVersionName,
            onSuccess = { result ->
                runOnUiThread {
                    // All collection state is reset only after the server has opened the session,
                    // so a failed start leaves the previous state alone.
                    currentAnalysisSessionId = result.sessionId
                    sessionEndConfirmed = false
                    isCollectingAnalysis = true
                    collectionSecondsElapsed = 0
                    collectedSamplesCount = 0
                    statusText = "Идёт сбор данных..."

                    resetAccumulation()

                    // Old callbacks are removed before posting, so a second start cannot run two
                    // tick or flush chains at once.
                    handler.removeCallbacks(collectionTickRunnable)
                    handler.removeCallbacks(flushRunnable)
                    handler.removeCallbacks(safetyNetRunnable)
                    handler.postDelayed(
                        collectionTickRunnable,
                        1_000L
                    )
                    handler.postDelayed(
                        flushRunnable,
                        FLUSH_INTERVAL_MS
                    )
                    handler.postDelayed(
                        safetyNetRunnable,
                        SAFETY_NET_MAX_DURATION_MS
                    )

                    // The session cabinet is built from the new session id and the token, then
                    // shown in place of the connection screen.
                    cabinetUrl = BrainLinkApiClient.cabinetUrl(result.sessionId, token)
                    cabinetLoadFailed = false
                    currentScreen = AppScreen.CABINET
                }
            },
            onError = { error ->
                ClientLogger.error("session_start_failed", "Не удалось начать сеанс: $error", currentDeviceAddress)
                runOnUiThread {
                    statusText = "Не удалось начать сеанс: $error"
                }
            },
        )

    }

    fun onCabinetTasksCompleted() {
        ClientLogger.info("cabinet_done", "Клиент прошёл задания в кабинете — открывается отчёт", sessionId = currentAnalysisSessionId)
        // Stops the loops directly instead of through finishAnalysisCollectionAndUpload;
        // openReport then ends the server session if that is not yet confirmed.
        if (isCollectingAnalysis) {
            isCollectingAnalysis = false
            handler.removeCallbacks(collectionTickRunnable)
            handler.removeCallbacks(flushRunnable)
            handler.removeCallbacks(safetyNetRunnable)
        }
        currentScreen = AppScreen.CONNECTION
        openReport()
    }

    fun exitCabinetByBack() {
        ClientLogger.info("cabinet_exit_back", "Клиент вышел из сеанса кнопкой «Назад»", sessionId = currentAnalysisSessionId)
        // The screen switches to CONNECTION at once; the end-session callbacks set it again once
        // the server answers.
        finishAnalysisCollectionAndUpload()
        currentScreen = AppScreen.CONNECTION
    }

    /** Конец сеанса на стороне веб-кабинета без финального отчёта. */
    fun onCabinetSessionEndedNoReport() {
        // Stops local collection without calling endSession, since the cabinet reported the
        // session as already ended.
        if (isCollectingAnalysis) {
            isCollectingAnalysis = false
            handler.removeCallbacks(collectionTickRunnable)
            handler.removeCallbacks(flushRunnable)
            handler.removeCallbacks(safetyNetRunnable)
        }
        statusText = "Сеанс завершён. Отчёт подготовит куратор."
        currentScreen = AppScreen.CONNECTION
    }

    fun fallbackToNativeConnectionScreen(message: String) {
        ClientLogger.error("cabinet_load_failed", "Веб-кабинет сеанса не загрузился: $message (сбор данных продолжается в фоне)", sessionId = currentAnalysisSessionId)
        statusText = message
        // Only the screen changes; collection, flushes and the safety net keep running.
        cabinetLoadFailed = true
        currentScreen = AppScreen.CONNECTION
    }

    /**
     * Divides the running sums by samplesCount, which callers force to at least 1. Example: 120
     * readings with attentionSum 6,000 give attentionAvg 50. Raw, gravity and RR use their own
     * counts and fall back to the latest live value, or 0.0 for RR, when no samples arrived.
     */
    private fun buildCurrentSummary(samplesCount: Int): BrainLinkApiClient.BrainSummary {
        // Integer averages are truncated by toInt(), e.g. 50.9 becomes 50.
        val attentionAvg = (attentionSum / samplesCount).toInt()
        val relaxationAvg = (meditationSum / samplesCount).toInt()
        val signalAvg = (signalSum / samplesCount).toInt()

        return BrainLinkApiClient.BrainSummary(
            attentionAvg = attentionAvg,
            relaxationAvg = relaxationAvg,
            signal = signalAvg,
            deltaAvg = deltaSum / samplesCount,
            thetaAvg = thetaSum / samplesCount,
            lowAlphaAvg = lowAlphaSum / samplesCount,
            highAlphaAvg = highAlphaSum / samplesCount,
            lowBetaAvg = lowBetaSum / samplesCount,
            highBetaAvg = highBetaSum / samplesCount,
            lowGammaAvg = lowGammaSum / samplesCount,
            middleGammaAvg = middleGammaSum / samplesCount,
            batteryAvg = (batteryCapacitySum / samplesCount).toInt(),
            heartRateAvg = (heartRateSum / samplesCount).toInt(),
            temperatureAvg = temperatureSum / samplesCount,
            apAvg = (apSum / samplesCount).toInt(),
            grindAvg = (grindSum / samplesCount).toInt(),
            hardwareVersion = hardwareVersion,
            rawValue = if (rawSamplesCount > 0) (rawSum / rawSamplesCount).toInt() else rawValue,
            gravityX = if (gravitySamplesCount > 0) (gravityXSum / gravitySamplesCount) else gravityX.toDouble(),
            gravityY = if (gravitySamplesCount > 0) (gravityYSum / gravitySamplesCount) else gravityY.toDouble(),
            gravityZ = if (gravitySamplesCount > 0) (gravityZSum / gravitySamplesCount) else gravityZ.toDouble(),
            rrIntervalAvg = if (rrSamplesCount > 0) (rrSum / rrSamplesCount) else 0.0,
            hrvValues = latestHrvValues
        )
    }

    private fun sendCollectedSamplesChunk() {
        // Runs on the main thread from flushRunnable; without a session id nothing is sent.
        val sessionId = currentAnalysisSessionId ?: return
        // Only one chunk request in flight at a time.
        if (isSendingChunk || collectedSamples.isEmpty()) return

        // Copy and clear happen before the request, so readings that arrive during the upload go
        // to the next chunk. A chunk whose upload fails is not put back into the buffer.
        val chunk = collectedSamples.toList()
        collectedSamples.clear()

        // The summary uses the total count for the whole session, not the chunk size.
        val samplesCount = collectedSamplesCount.coerceAtLeast(1)
        val summary = buildCurrentSummary(samplesCount)

        // Set before the call and cleared in both callbacks; while it is set, later flushes skip
        // and samples keep building up until the next free tick.
        isSendingChunk = true
        BrainLinkApiClient.sendBrainSummary(
            token = authSessionStore.accessToken,
            userId = authSessionStore.userId,
            deviceName = currentDeviceName,
            deviceMac = currentDeviceAddress,
            sessionId = sessionId,
            summary = summary,
            appVersion = appVersionName,
            samples = chunk,
            onSuccess = {
                Log.i("NeuroLinkData", "chunk sent: ${chunk.size} samples, session=$sessionId")
                // Logs the recovery after a run of failed chunks.
                if (consecutiveChunkFailures > 0) {
                    ClientLogger.info("chunk_recovered", "Отправка данных сеанса восстановилась после $consecutiveChunkFailures неудач", sessionId = sessionId)
                }
                consecutiveChunkFailures = 0
                isSendingChunk = false
            },
            onError = { error ->
                Log.w("NeuroLinkData", "chunk failed: $error")
                consecutiveChunkFailures++
                // Logged on the first failure and then once per 30 failures,
                // so a sustained outage does not flood the log.
                if (consecutiveChunkFailures == 1 || consecutiveChunkFailures % 30 == 0) {
                    ClientLogger.warn("chunk_failed",
                        "Не удалось отправить данные сеанса на сервер ($consecutiveChunkFailures раз подряд): $error — обычно нет интернета",
                        sessionId = sessionId)
                }
                isSendingChunk = false
            }
        )
    }

    // The user stopped the analysis: uploads the remaining samples and ends the session.
    fun finishAnalysisCollectionAndUpload() {
        // Every stop path checks this first, so a second call, e.g. from the safety net after the
        // user stopped, does nothing.
        if (!isCollectingAnalysis) return

        isCollectingAnalysis = false
        handler.removeCallbacks(collectionTickRunnable)
        handler.removeCallbacks(flushRunnable)
        handler.removeCallbacks(safetyNetRunnable)

        val sessionId = currentAnalysisSessionId

        // At least 1, so the summary never divides by zero even with no brain-wave readings.
        val samplesCount = collectedSamplesCount.coerceAtLeast(1)
        if (sessionId == null) {
            // Collection is already stopped here, but with no session id nothing can be sent or
            // ended.
            statusText = "Нет активной сессии для отправки"
            currentScreen = AppScreen.CONNECTION
            return
        }

        val chunk = collectedSamples.toList()
        collectedSamples.clear()

        // Remaining samples are sent once; the session end is confirmed whether
        // or not that upload succeeds, and only the end confirmation is retried.
        statusText = "Завершаем сеанс..."

        // With nothing buffered, it goes straight to endSession.
        if (chunk.isEmpty()) {
            confirmSessionEnd(sessionId, attempt = 1)
            return
        }

        // The final summary and chunk are sent first; endSession runs after that request finishes,
        // whatever its outcome.
        val summary = buildCurrentSummary(samplesCount)
        BrainLinkApiClient.sendBrainSummary(
            token = authSessionStore.accessToken,
            userId = authSessionStore.userId,
            deviceName = currentDeviceName,
            deviceMac = currentDeviceAddress,
            sessionId = sessionId,
            summary = summary,
            appVersion = appVersionName,
            samples = chunk,
            onSuccess = {
                confirmSessionEnd(sessionId, attempt = 1)
            },
            onError = {
                // The unsent data is not retried, but the session is still ended.
                confirmSessionEnd(sessionId, attempt = 1)
            }
        )
    }

    private fun confirmSessionEnd(sessionId: String, attempt: Int) {
        // Called from both upload callbacks and from the handler retry, so each attempt is a
        // separate request with the same session id.
        BrainLinkApiClient.endSession(
            token = authSessionStore.accessToken,
            sessionId = sessionId,
            reason = "user_stopped",
            onSuccess = {
                sessionEndConfirmed = true
                runOnUiThread {
                    statusText = "Сеанс завершён, данные отправлены."
                    currentScreen = AppScreen.CONNECTION
                }
            },
            onError = { error ->
                if (attempt < MAX_END_SESSION_ATTEMPTS) {
                    // Retries with a delay that grows with each attempt.
                    val delayMs = attempt * 2000L
                    // Retries go through the main handler, so onDestroy's
                    // removeCallbacksAndMessages drops any retry still pending.
                    handler.postDelayed({ confirmSessionEnd(sessionId, attempt + 1) }, delayMs)
                } else {
                    // Gives up after three attempts and ends the session locally.
                    ClientLogger.error("session_end_failed", "Сервер не подтвердил завершение сеанса после 3 попыток: $error", sessionId = sessionId)
                    runOnUiThread {
                        statusText = "Сеанс завершён локально, подтверждение с сервера не получено (${error})."
                        currentScreen = AppScreen.CONNECTION
                    }
                }
            }
        )
    }

    // Best-effort, single-shot: uploads whatever is left and ends the session
    // without any retries.
    private fun bestEffortFinalizeSession(reason: String) {
        // Used after disconnect and logout; with no session id nothing is sent.
        val sessionId = currentAnalysisSessionId ?: return

        if (collectedSamples.isNotEmpty()) {
            val chunk = collectedSamples.toList()
            collectedSamples.clear()
            // Reads the current sums and count, so it must run before anything resets them.
            val summary = buildCurrentSummary(collectedSamplesCount.coerceAtLeast(1))
            BrainLinkApiClient.sendBrainSummary(
                token = authSessionStore.accessToken,
                userId = authSessionStore.userId,
                deviceName = currentDeviceName,
                deviceMac = currentDeviceAddress,
                sessionId = sessionId,
                summary = summary,
                appVersion = appVersionName,
                samples = chunk,
                onSuccess = {},
                onError = {}
            )
        }
        // endSession is sent even when there was nothing to upload; results are ignored apart from
        // marking the end as confirmed.
        BrainLinkApiClient.endSession(
            token = authSessionStore.accessToken,
            sessionId = sessionId,
            reason = reason,
            onSuccess = { sessionEndConfirmed = true },
            onError = {}
        )
    }

    // Stops collection after the device connection is lost and ends the session.
    private fun stopAnalysisDueToDisconnect() {
        // Stops the timers before finalizing, so no flush can take the buffer in the middle of it.
        if (!isCollectingAnalysis) return
        isCollectingAnalysis = false
        handler.removeCallbacks(collectionTickRunnable)
        handler.removeCallbacks(flushRunnable)
        handler.removeCallbacks(safetyNetRunnable)
        statusText = "Сбор прерван: соединение потеряно"
        bestEffortFinalizeSession(reason = "disconnected")
    }

    /**
     * Does not touch collectedSamplesCount or collectionSecondsElapsed; every caller resets those
     * itself.
     */
    private fun resetAccumulation() {
        attentionSum = 0.0
        meditationSum = 0.0
        signalSum = 0.0
        deltaSum = 0.0
        thetaSum = 0.0
        lowAlphaSum = 0.0
        highAlphaSum = 0.0
        lowBetaSum = 0.0
        highBetaSum = 0.0
        lowGammaSum = 0.0
        middleGammaSum = 0.0
        batteryCapacitySum = 0.0
        heartRateSum = 0.0
        temperatureSum = 0.0
        apSum = 0.0
        grindSum = 0.0
        rawSum = 0.0
        rawSamplesCount = 0
        gravityXSum = 0.0
        gravityYSum = 0.0
        gravityZSum = 0.0
        gravitySamplesCount = 0
        rrSum = 0.0
        rrSamplesCount = 0
        // Discards any unsent samples along with the sums.
        collectedSamples.clear()
    }

    private fun generateSessionId(): String = "brain_session_${System.currentTimeMillis()}"

    private fun signalLabelFromValue(value: Int): String {
        // Lower is better: 0–30 "Хороший", 31–80 "Средний", above 80 "Слабый". For example 30
        // gives "Хороший", 81 gives "Слабый" and 200 gives "Слабый".
        return when {
            value <= 30 -> "Хороший"
            value <= 80 -> "Средний"
            else -> "Слабый"
        }
    }

    private fun trackSignalForLog(signal: Int) {
        // Outside a connection the tracker is left untouched.
        if (!isConnected) return
        val now = System.currentTimeMillis()
        // Uses the same 80 cut-off as the "Слабый" label. Example: signal 120 from t = 0 is logged
        // once at t ≥ 20 s; a drop to 50 then logs recovery and restarts the timer.
        if (signal > 80) {
            if (poorSignalSinceMs == 0L) poorSignalSinceMs = now
            // Poor contact is logged once, only after it has lasted 20 seconds.
            val sustainedEnough = (now - poorSignalSinceMs) >= 20_000L
            if (!poorSignalLogged && sustainedEnough) {
                poorSignalLogged = true
                val detail = when {
                    // 200 is the top of the clamped range, so it gets the message about the sensor
                    // not touching skin.
                    signal >= 200 -> "Датчик не касается кожи уже 20+ сек — обруч надет неправильно или волосы под датчиком"
                    else -> "Плохой контакт датчика уже 20+ сек (сигнал $signal) — данные будут шумными"
                }
                ClientLogger.warn("poor_signal", detail, device = currentDeviceAddress, sessionId = currentAnalysisSessionId)
            }
        } else {
            // Recovery is logged only if the poor-signal warning was actually sent.
            if (poorSignalLogged) {
                ClientLogger.info("signal_ok", "Контакт датчика восстановился", device = currentDeviceAddress, sessionId = currentAnalysisSessionId)
            }
            poorSignalSinceMs = 0L
            poorSignalLogged = false
        }
    }

    private fun isBluetoothEnabled(): Boolean {
        return try {
            val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            // A missing manager or adapter reads as off; only an exception reads as on, so a
            // failed check does not block scanning.
            manager?.adapter?.isEnabled == true
        } catch (_: Exception) {
            true
        }
    }

    private fun isLocationEnabledForBleScan(): Boolean {
        // From API 31 (S) on, this check always passes without asking LocationManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true
        }
        return try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28+ has one location switch; older versions count location as on if either
                // GPS or network is enabled.
                locationManager.isLocationEnabled
            } else {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
        } catch (_: Exception) {
            true
        }
    }

    private fun environmentSummary(): String {
        val missing = BluetoothPermissionHelper.getMissingPermissions(this)
        val parts = mutableListOf<String>()
        parts += "Bluetooth: " + if (isBluetoothEnabled()) "включён" else "ВЫКЛЮЧЕН"
        // Permission names are shortened to their last segment, e.g.
        // android.permission.BLUETOOTH_SCAN becomes BLUETOOTH_SCAN.
        parts += "разрешения: " + if (missing.isEmpty()) "все выданы"
                 else "нет " + missing.joinToString { it.substringAfterLast('.') }
        // Location state is reported only below API 31, matching isLocationEnabledForBleScan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            parts += "геолокация: " +
                if (isLocationEnabledForBleScan()) "включена" else "ВЫКЛЮЧЕНА"
        }
        parts += "вход: " + if (authSessionStore.isLoggedIn) "выполнен" else "не выполнен"
        // Parts are joined with "; " into the details of the app_start log entry.
        return parts.joinToString("; ")
    }

    private fun openAppPermissionSettings() {
        // Opens this app's page in system settings, the only place a permanently denied permission
        // can be granted.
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
        // Both a session id and a token are needed to build the report URL.
        if (sessionId.isNullOrBlank() || token.isBlank()) {
            statusText = "Отчёт пока недоступен: сначала пройдите сбор данных"
            return
        }
        // Завершаем сессию на сервере, если это ещё не подтверждено.
        if (!sessionEndConfirmed) {
            BrainLinkApiClient.endSession(
                token = token,
                sessionId = sessionId,
                reason = "open_report_fallback",
                onSuccess = { sessionEndConfirmed = true },
                onError = { },
            )
        }
        // The report PDF URL opens in the in-app page, which returns to the screen that was
        // showing before.
        openInAppPage(BrainLinkApiClient.reportPdfUrl(sessionId, token))
    }

    /**
     * Пункт «Личный кабинет»: открывает кабинет во встроенной странице
     * с токеном из AuthSessionStore.
     */
    internal fun openPersonalCabinet() {
        val token = authSessionStore.accessToken
        if (token.isBlank()) {
            statusText = "Личный кабинет недоступен: войдите в аккаунт"
            return
        }
        // The cabinet opens inside the app with the current token in the URL.
        openInAppPage(BrainLinkApiClient.myCabinetUrl(token))
    }

    /**
     * Запрос камеры/микрофона от страницы кабинета.
     * Предоставляем только своему домену; недостающие android-разрешения
     * сначала запрашиваем системным диалогом.
     */
    internal fun onCabinetMediaRequest(request: PermissionRequest) {
        // Only camera and microphone are considered; other requested resources are ignored here.
        val wanted = request.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }
        val origin = request.origin
        // The origin's host must equal BASE_URL's host; a request with no origin, or with no
        // camera or microphone in it, is denied.
        if (origin?.host != Uri.parse(BrainLinkApiClient.BASE_URL).host || wanted.isEmpty()) {
            request.deny()
            return
        }
        // Maps each resource to its Android permission, so only the ones not yet granted trigger
        // the system dialog.
        val needed = wanted.map { resource -> androidPermissionFor(resource) }
        val missing = needed.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            grantCabinetMedia(request)
        } else {
            // Only one request can wait for the dialog; an older one still waiting is denied when
            // a new one arrives.
            pendingMediaRequest?.deny()
            pendingMediaRequest = request
            mediaPermissionLauncher.launch(missing.toTypedArray())
        }
    }

    private fun androidPermissionFor(resource: String): String {
        // Anything other than video capture maps to RECORD_AUDIO; callers pass only video or audio
        // resources.
        if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
            return Manifest.permission.CAMERA
        }
        return Manifest.permission.RECORD_AUDIO
    }

    private fun grantCabinetMedia(request: PermissionRequest) {
        // Grants only the media resources whose Android permission is held now. Example: the page
        // asks for camera and microphone, the user allows only the camera: video is granted and
        // the microphone is logged as denied.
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
            // Every denied resource other than video capture is named as the microphone in the
            // message.
            val denied = request.resources.filterNot { it in allowed }.joinToString(" и ") {
                if (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE) "камеру" else "микрофон"
            }
            ClientLogger.warn(
                "call_media_denied",
                "Сессия онлайн: клиент не дал $denied — куратор его не увидит/не услышит",
            )
        }
        // An empty grant set becomes an explicit deny, so the page always gets an answer.
        if (allowed.isEmpty()) {
            request.deny()
        } else {
            request.grant(allowed.toTypedArray())
        }
    }

    internal fun openInAppPage(url: String) {
        // The return screen is saved only when arriving from another screen, so chained pages,
        // e.g. CONNECTION → report → privacy policy, still return to CONNECTION.
        if (currentScreen != AppScreen.WEB_PAGE) {
            webPageReturnScreen = currentScreen
        }
        webPageUrl = url
        currentScreen = AppScreen.WEB_PAGE
    }

    internal fun closeInAppPage() {
        // Goes back to the remembered screen; the WebView is left with an empty URL.
        webPageUrl = ""
        currentScreen = webPageReturnScreen
    }

    /**
     * Once the user dismisses the prompt, checkWebView no longer sets or logs it for the rest of
     * the activity's life.
     */
    internal var webViewIssueDismissed = false

    /**
     * Проверяет [WebViewHealth]: по запросу пишет версию модуля показа
     * страниц в лог; если модуль устарел и предложение не отклонено —
     * предлагает обновить.
     */
    private fun checkWebView(logVersion: Boolean) {
        // onCreate calls this with version logging and onResume without, so an update done outside
        // the app is noticed on return.
        val info = WebViewHealth.current()
        if (logVersion) {
            ClientLogger.info(
                "webview_version",
                "Модуль показа страниц: ${info.packageName ?: "нет"} ${info.label}",
            )
        }
        if (info.isOutdated) {
            // The outdated warning is logged only when the prompt is not already showing and was
            // not dismissed, so repeated resumes do not add more entries.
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
        if (now >= nextUpdateCheckAt && updateOffer == null && !isCollectingAnalysis) {
            // The next allowed time is set before checking, so several quick resumes trigger at
            // most one check.
            nextUpdateCheckAt = now + UPDATE_CHECK_INTERVAL_MS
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
                // The result may arrive off the main thread; the offer is stored on the UI thread
                // so the prompt appears.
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
        // Self-installed updates are downloaded inside the app; other offers open an external
        // link.
        if (offer.selfInstall) {
            downloadUpdate(offer)
            return
        }
        // A required offer stays set, so its prompt remains after the external page opens.
        if (!offer.isRequired) {
            updateOffer = null
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(offer.openUrl)))
        } catch (_: ActivityNotFoundException) {
            // The fallback URL is tried only when no app can handle the main link.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(offer.fallbackUrl)))
            } catch (_: Exception) {
                statusText = "Не удалось открыть страницу обновления"
            }
        }
    }

    /** Скачать APK в фоне и открыть установку. */
    private fun downloadUpdate(offer: UpdateChecker.UpdateInfo) {
        // Resets the error and shows 0 % at once, before the first progress callback.
        updateError = ""
        updateProgress = 0
        val activity = this
        ApkUpdater.download(
            context = this,
            url = offer.apkUrl,
            expectedVersionCode = offer.versionCode,
            onProgress = { percent ->
                activity.runOnUiThread { activity.updateProgress = percent }
            },
            onReady = { apk ->
                activity.runOnUiThread {
                    activity.updateProgress = null
                    // Progress is cleared first; an optional offer is dismissed only if the
                    // installer actually opened.
                    if (ApkUpdater.install(activity, apk)) {
                        ClientLogger.info(
                            "update_install_opened",
                            "Открыта установка версии ${offer.versionName}",
                        )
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
                    // The offer stays set, so the user can try again from the same prompt.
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
        // Blocked while collecting, so an open session is never left behind by account deletion.
        if (isCollectingAnalysis) {
            statusText = "Сначала завершите сеанс, затем удалите аккаунт"
            return
        }
        val email = authSessionStore.email
        if (email.isBlank()) {
            statusText = "Не удалось определить аккаунт: выйдите и войдите заново"
            return
        }
        statusText = "Удаляем аккаунт..."
        val activity = this
        BrainLinkAuthApi.deleteAccount(
            email = email,
            password = password,
            onSuccess = {
                activity.runOnUiThread {
                    // Logs out without the "logout" event, since the account itself is gone.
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
                    activity.statusText =
                        if (message == "Неверная почта или пароль") {
                            "Неверный пароль — аккаунт не удалён"
                        } else {
                            "Не удалось удалить аккаунт: $message"
                        }
                }
            },
        )
    }

    internal fun logoutToWelcome(logEvent: Boolean = true) {
        if (logEvent) ClientLogger.info("logout", "Клиент вышел из аккаунта")

        // Timers are removed first, so no flush or safety-net run can take part in the teardown.
        handler.removeCallbacks(collectionTickRunnable)
        handler.removeCallbacks(flushRunnable)
        handler.removeCallbacks(safetyNetRunnable)
        // So are the scan's timeout and retry, which would start a new scan after logout.
        cancelPendingConnectionRunnables()

        if (isCollectingAnalysis) {
            isCollectingAnalysis = false
            // Must run before authSessionStore.clear() and before the session id is nulled below,
            // because it reads both to send the final data and end the session.
            bestEffortFinalizeSession("logout")
        }

        try { linkManager.stopScan() } catch (_: Exception) {}
        // Disconnecting needs the device reference, so it runs before currentDevice is cleared
        // below.
        currentDevice?.let { try { linkManager.disconnectDevice(it) } catch (_: Exception) {} }

        // Clearing the store also empties what ClientLogger's token and e-mail lambdas read from
        // now on.
        authSessionStore.clear()

        currentScreen = AppScreen.WELCOME
        isLoggedIn = false
        userName = ""
        isConnected = false
        isScanning = false
        isDeviceAuthorized = true
        connectionMessage = "Обруч не подключён"
        signalValue = 0
        signalLabel = "Нет сигнала"
        isCollectingAnalysis = false
        collectionSecondsElapsed = 0
        collectedSamplesCount = 0

        // All form fields are cleared, so the next user starts with empty login and registration
        // forms.
        statusText = ""
        registerName = ""
        registerPhone = ""
        registerEmail = ""
        registerPassword = ""
        registerPasswordConfirm = ""
        registerConsent = false

        loginEmail = ""
        loginPassword = ""

        currentDevice = null
        currentDeviceName = "Sample Headband"
        currentDeviceAddress = "—"
        currentAnalysisSessionId = null

        sessionEndConfirmed = false

        cabinetUrl = ""
        cabinetLoadFailed = false

        // Clears the sums and buffer last, after bestEffortFinalizeSession has already taken its
        // copy.
        resetAccumulation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Снимаем все отложенные задачи.
        handler.removeCallbacksAndMessages(null)
        try { linkManager.stopScan() } catch (_: Exception) {}
        currentDevice?.let { try { linkManager.disconnectDevice(it) } catch (_: Exception) {} }
        // Device and scan shutdown errors are ignored one by one, so a failure in one step does
        // not skip the next.
        try { linkManager.onDestroy() } catch (_: Exception) {}
    }
}
