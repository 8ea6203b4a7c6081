package com.example.mazina_neurolink

import android.os.Handler
import android.os.Looper
import android.webkit.PermissionRequest
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.boby.bluetoothconnect.LinkManager
import com.boby.bluetoothconnect.classic.bean.BlueConnectDevice
import com.example.mazina_neurolink.connection.ConnectionRetryHelper
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.debug.HiddenModeHelper
import com.example.mazina_neurolink.network.AuthSessionStore
import com.example.mazina_neurolink.network.BrainLinkApiClient

class MainActivity : ComponentActivity() {

    /**
     * Everything posted here runs on the main thread, including the tick, flush, safety-net and
     * timeout runnables.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val hiddenModeHelper = HiddenModeHelper()

    private lateinit var authSessionStore: AuthSessionStore
    private lateinit var connectionRetryHelper: ConnectionRetryHelper
    private lateinit var linkManager: LinkManager

    private var currentAnalysisSessionId: String? = null

    // Счётчики и флаги, которые меняются из потоков отправки и приёма данных
    @Volatile private var consecutiveChunkFailures = 0
    /**
     * Volatile makes each write visible to other threads. It does not make a read-modify-write
     * such as += atomic.
     */
    @Volatile private var debugRawCount = 0
    @Volatile private var debugWaveCount = 0
    @Volatile private var isSendingChunk = false
    @Volatile private var sessionEndConfirmed = false

    /**
     * These fields are not volatile, unlike the counters above.
     */
    private var lowBatteryLogged = false
    private var poorSignalLogged = false
    private var poorSignalSinceMs = 0L
    private var rawBatchCount = 0
    private var rawBatchSum = 0.0

    // ---------------------------------------------------------------------------
    // Состояние экрана
    // ---------------------------------------------------------------------------

    private val currentScreen = mutableStateOf(AppScreen.WELCOME)

    private val isLoggedIn = mutableStateOf(false)
    private val userName   = mutableStateOf("")

    private val isConnected      = mutableStateOf(false)
    private val isScanning       = mutableStateOf(false)
    private val connectionMessage = mutableStateOf("Не подключено")

    private val isDeviceAuthorized      = mutableStateOf(false)
    private val signalValue             = mutableIntStateOf(0)
    private val signalLabel             = mutableStateOf("Ожидание сигнала")

    private val isCollectingAnalysis    = mutableStateOf(false)
    private val collectionSecondsElapsed = mutableIntStateOf(0)
    private val collectedSamplesCount   = mutableIntStateOf(0)

    // Личный кабинет
    private val cabinetUrl = mutableStateOf(BrainLinkApiClient.BASE_URL)
    private val cabinetLoadFailed = mutableStateOf(false)

    // Адрес открытой страницы сайта и экран, на который нужно вернуться
    private val webPageUrl = mutableStateOf(BrainLinkApiClient.BASE_URL)
    private var webPageReturnScreen: AppScreen = AppScreen.MAIN

    // Текст статуса
    private val statusText = mutableStateOf("")

    // Регистрация — поля формы
    private val registerName            = mutableStateOf("")
    private val registerPhone           = mutableStateOf("")
    private val registerEmail           = mutableStateOf("")
    private val registerPassword        = mutableStateOf("")
    private val registerPasswordConfirm = mutableStateOf("")
    private val registerConsent         = mutableStateOf(false)

    // Проверка обновлений
    private val updateOffer = mutableStateOf<BrainLinkApiClient.AppUpdateInfo?>(null)
    private val updateProgress = mutableStateOf<Float?>(null)
    private val updateError = mutableStateOf<String?>(null)
    private val webViewIssue = mutableStateOf<WebViewIssue?>(null)
    private val webViewNoPlayStore = mutableStateOf(false)
    private var nextUpdateCheckAt = 0L
    private var webViewIssueDismissed = false

    // Вход — поля формы
    private val loginEmail    = mutableStateOf("")
    private val loginPassword = mutableStateOf("")

    // Подключённое устройство
    private val currentDeviceName    = mutableStateOf("")
    private val currentDeviceAddress = mutableStateOf("")

    // Телеметрия
    private val batteryCapacity   = mutableIntStateOf(-1)
    private val heartRate         = mutableIntStateOf(-1)
    private val temperature       = mutableStateOf(-1.0)
    private val ap                = mutableIntStateOf(-1)
    private val grind             = mutableIntStateOf(-1)
    private val hardwareVersion   = mutableStateOf("")
    private val hrvText           = mutableStateOf("")

    private val rawValue   = mutableIntStateOf(0)
    private val gravityX   = mutableIntStateOf(0)
    private val gravityY   = mutableIntStateOf(0)
    private val gravityZ   = mutableIntStateOf(0)
    private val rrText     = mutableStateOf("")
    private var latestHrvValues: List<Int> = emptyList()

    private val attention   = mutableIntStateOf(-1)
    private val meditation  = mutableIntStateOf(-1)
    private val delta       = mutableIntStateOf(-1)
    private val theta       = mutableIntStateOf(-1)
    private val lowAlpha    = mutableIntStateOf(-1)
    private val highAlpha   = mutableIntStateOf(-1)
    private val lowBeta     = mutableIntStateOf(-1)
    private val highBeta    = mutableIntStateOf(-1)
    private val lowGamma    = mutableIntStateOf(-1)
    private val middleGamma = mutableIntStateOf(-1)

    // Суммы для расчёта средних значений
    private val attentionSum      = mutableDoubleStateOf(0.0)
    private val meditationSum     = mutableDoubleStateOf(0.0)
    private val deltaSum          = mutableDoubleStateOf(0.0)
    private val thetaSum          = mutableDoubleStateOf(0.0)
    private val lowAlphaSum       = mutableDoubleStateOf(0.0)
    private val highAlphaSum      = mutableDoubleStateOf(0.0)
    private val lowBetaSum        = mutableDoubleStateOf(0.0)
    private val highBetaSum       = mutableDoubleStateOf(0.0)
    private val lowGammaSum       = mutableDoubleStateOf(0.0)
    private val middleGammaSum    = mutableDoubleStateOf(0.0)
    private val signalSum         = mutableDoubleStateOf(0.0)
    private val batteryCapacitySum = mutableDoubleStateOf(0.0)
    private val heartRateSum      = mutableDoubleStateOf(0.0)
    private val temperatureSum    = mutableDoubleStateOf(0.0)
    private val apSum             = mutableDoubleStateOf(0.0)
    private val grindSum          = mutableDoubleStateOf(0.0)
    private val rawSum            = mutableDoubleStateOf(0.0)
    /**
     * Raw, gravity and RR samples each keep their own count, separate from the other sums.
     */
    private val rawSamplesCount   = mutableIntStateOf(0)
    private val gravityXSum  = mutableDoubleStateOf(0.0)
    private val gravityYSum  = mutableDoubleStateOf(0.0)
    private val gravityZSum  = mutableDoubleStateOf(0.0)
    private val gravitySamplesCount = mutableIntStateOf(0)
    private val rrSum             = mutableDoubleStateOf(0.0)
    private val rrSamplesCount    = mutableIntStateOf(0)

    // Сбор данных для анализа
    private val collectedSamples =
        mutableListOf<BrainLinkApiClient.BrainSamplePoint>()

    private var currentDevice: BlueConnectDevice? = null

    // ---------------------------------------------------------------------------
    // Версия приложения
    // ---------------------------------------------------------------------------

    private val appVersionName by lazy {
        // getPackageInfo throws if the package is not found, and versionName may be null. Both
        // cases give an empty string, and the value is read only once because it is lazy.
        try {
            packageManager.getPackageInfo(packageName, 0).versionName
                ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    // ---------------------------------------------------------------------------
    // Runnables
    // ---------------------------------------------------------------------------

    private val collectionTickRunnable = object : Runnable {
        override fun run() {
            // A run already queued when collection stopped exits here without re-posting, which
            // ends the loop.
            if (!isCollectingAnalysis.value) return
            collectionSecondsElapsed.intValue += 1
            // Each run adds one to the counter, so the window ends after UPLOAD_WINDOW_SECONDS
            // runs. The early return skips re-posting, so the loop stops once
            // finishCollectionWindow is called.
            if (collectionSecondsElapsed.intValue >= BrainLinkApiClient.UPLOAD_WINDOW_SECONDS) {
                finishCollectionWindow()
                return
            }
            handler.postDelayed(
                this, BrainLinkApiClient.UPLOAD_WINDOW_REPORT_MS
            )
        }
    }

    private val flushRunnable = object : Runnable {
        override fun run() {
            flushBufferedPackets()
            // This always re-posts itself every FLUSH_INTERVAL_MS, so it keeps running until
            // handler.removeCallbacks is called with it.
            handler.postDelayed(this, FLUSH_INTERVAL_MS)
        }
    }

    // Останавливает сбор, если он длится слишком долго
    private val safetyNetRunnable = Runnable {
        if (isCollectingAnalysis.value) {
            // The pending tick is removed before the flag is cleared, so no further tick runs.
            // finishCollectionWindow is not called on this path.
            handler.removeCallbacks(collectionTickRunnable)
            isCollectingAnalysis.value = false
        }
    }

    // Завершает попытку подключения, если устройство так и не ответило
    private val connectionAttemptTimeoutRunnable = Runnable {
        // If the device connected before the timeout, the scanning flag is left alone.
        if (!isConnected.value) {
            isScanning.value = false
        }
    }

    companion object {
        private const val FLUSH_INTERVAL_MS   = 2_000L
        private const val MAX_END_SESSION_ATTEMPTS = 3
        private const val RAW_BATCH_SIZE      = 64
        /**
         * 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
         */
        private const val SAFETY_NET_MAX_DURATION_MS = 60 * 60 * 1000L
        /**
         * 10 * 60 * 1000 = 600,000 ms, which is ten minutes.
         */
        private const val UPDATE_CHECK_INTERVAL_MS = 10 * 60 * 1000L
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. The Long suffix keeps these
         * products in Long arithmetic.
         */
        private const val UPDATE_LATER_MS = 24 * 60 * 60 * 1000L
    }

    // Запрос доступа к камере или микрофону со страницы WebView, ожидающий ответа
    private var pendingMediaRequest: PermissionRequest? = null

    private val mediaPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val granted = result.values.all { it }
            // all on an empty map returns true, so a result with no entries counts as granted
            // here.
            if (!granted) {
                pendingMediaRequest?.deny()
            }
            // This is cleared after every result, so a later WebView request never finds an old
            // one still pending.
            pendingMediaRequest = null
        }

    // ---------------------------------------------------------------------------
    // Разрешения
    // ---------------------------------------------------------------------------

    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val granted = result.values.all { it }
            // all on an empty map returns true, so an empty result also goes on to connectDevice.
            if (granted) {
                connectDevice()
            } else {
                connectionMessage.value = "Нет разрешения на Bluetooth"
            }
        }
}
