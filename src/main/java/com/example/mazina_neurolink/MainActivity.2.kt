package com.example.mazina_neurolink

import android.os.Handler
import android.os.Looper
import android.webkit.PermissionRequest
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.mazina_neurolink.connection.ConnectionRetryHelper
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.network.BrainLinkApiClient
import com.example.mazina_neurolink.network.ClientLogger
import com.example.mazina_neurolink.permissions.BluetoothPermissionHelper

/**
 * Screen, connection and collection state lives in Compose state, so any change redraws the UI.
 * The timers post through a handler on the main looper, so their updates also run on the UI
 * thread.
 */
class MainActivity : ComponentActivity() {

    // ── Screen state ──────────────────────────────────────────────────────────
    internal var currentScreen by mutableStateOf(AppScreen.WELCOME)

    /**
     * The setter is private, so screens can read login state but only this activity can change it.
     */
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
    private var isDeviceAuthorized by mutableStateOf(true)

    // ── Helpers ───────────────────────────────────────────────────────────────
    private lateinit var connectionRetryHelper: ConnectionRetryHelper

    // ── WebView permission bridge (cabinet media) ─────────────────────────────
    private var pendingMediaRequest: PermissionRequest? = null

    // ── Main (UI) thread ──────────────────────────────────────────────────────
    private val handler = Handler(Looper.getMainLooper())

    // ── BrainLink signal quality ──────────────────────────────────────────────
    internal var signalValue by mutableIntStateOf(0)
        private set
    private var signalLabel by mutableStateOf("Нет сигнала")

    // ── Analysis collection ───────────────────────────────────────────────────
    internal var isCollectingAnalysis by mutableStateOf(false)
        private set

    internal var collectionSecondsElapsed by mutableIntStateOf(0)
        private set

    private var collectedSamplesCount by mutableIntStateOf(0)

    // ── Internal web cabinet ──────────────────────────────────────────────────
    private var cabinetUrl by mutableStateOf("")
    private var cabinetLoadFailed by mutableStateOf(false)
    private var webPageUrl by mutableStateOf("")

    // Экран, на который нужно вернуться после закрытия веб-страницы
    private var webPageReturnScreen: AppScreen = AppScreen.CONNECTION

    internal var statusText by mutableStateOf("")

    // ── Registration / login ──────────────────────────────────────────────────
    private var registerName by mutableStateOf("")
    private var registerPhone by mutableStateOf("")
    private var registerEmail by mutableStateOf("")
    private var registerPassword by mutableStateOf("")
    private var registerPasswordConfirm by mutableStateOf("")
    private var registerConsent by mutableStateOf(false)

    // ── App update / WebView availability ─────────────────────────────────────
    private var updateOffer by mutableStateOf<Any?>(null)
    private var updateProgress by mutableStateOf<Any?>(null)
    private var updateError by mutableStateOf("")
    private var webViewIssue by mutableStateOf<Any?>(null)
    private var webViewNoPlayStore by mutableStateOf(false)

    private var loginEmail by mutableStateOf("")
    private var loginPassword by mutableStateOf("")

    // ── Device info screen ────────────────────────────────────────────────────
    private var currentDeviceName by mutableStateOf("Acme Headband")
    private var currentDeviceAddress by mutableStateOf("—")
    private var batteryCapacity by mutableIntStateOf(0)
    private var heartRate by mutableIntStateOf(0)
    private var temperature by mutableStateOf(0f)
    private var ap by mutableIntStateOf(0)
    private var grind by mutableIntStateOf(0)
    private var hardwareVersion by mutableStateOf("—")
    private var hrvText by mutableStateOf("—")
    private var rawValue by mutableIntStateOf(0)
    private var gravityX by mutableIntStateOf(0)
    private var gravityY by mutableIntStateOf(0)
    private var gravityZ by mutableIntStateOf(0)
    private var rrText by mutableStateOf("—")
    /**
     * This is not Compose state, so replacing the list alone does not redraw anything.
     */
    private var latestHrvValues: List<Int> = emptyList()

    private var attention by mutableIntStateOf(0)
    private var meditation by mutableIntStateOf(0)
    private var delta by mutableIntStateOf(0)
    private var theta by mutableIntStateOf(0)
    private var lowAlpha by mutableIntStateOf(0)
    private var highAlpha by mutableIntStateOf(0)
    private var lowBeta by mutableIntStateOf(0)
    private var highBeta by mutableIntStateOf(0)
    private var lowGamma by mutableIntStateOf(0)
    private var middleGamma by mutableIntStateOf(0)

    // ── Collection accumulators ───────────────────────────────────────────────
    private var attentionSum by mutableDoubleStateOf(0.0);  private var meditationSum by mutableDoubleStateOf(0.0)
    private var deltaSum by mutableDoubleStateOf(0.0);      private var thetaSum by mutableDoubleStateOf(0.0)
    private var lowAlphaSum by mutableDoubleStateOf(0.0);   private var highAlphaSum by mutableDoubleStateOf(0.0)
    private var lowBetaSum by mutableDoubleStateOf(0.0);    private var highBetaSum by mutableDoubleStateOf(0.0)
    private var lowGammaSum by mutableDoubleStateOf(0.0);   private var middleGammaSum by mutableDoubleStateOf(0.0)
    private var signalSum by mutableDoubleStateOf(0.0);     private var batteryCapacitySum by mutableDoubleStateOf(0.0)
    private var heartRateSum by mutableDoubleStateOf(0.0);  private var temperatureSum by mutableDoubleStateOf(0.0)
    private var apSum by mutableDoubleStateOf(0.0);         private var grindSum by mutableDoubleStateOf(0.0)
    /**
     * Raw, gravity and RR values each keep their own sample counter beside their sum, separate
     * from collectedSamplesCount.
     */
    private var rawSum by mutableDoubleStateOf(0.0);        private var rawSamplesCount by mutableIntStateOf(0)
    private var gravityXSum by mutableDoubleStateOf(0.0);   private var gravityYSum by mutableDoubleStateOf(0.0)
    private var gravityZSum by mutableDoubleStateOf(0.0);   private var gravitySamplesCount by mutableIntStateOf(0)
    private var rrSum by mutableDoubleStateOf(0.0);         private var rrSamplesCount by mutableIntStateOf(0)

    // Отсчёты, накопленные во время сбора; отправляются на сервер chunk'ами
    private val collectedSamples = mutableListOf<BrainLinkApiClient.BrainSamplePoint>()

    // Версия приложения из PackageManager
    private val appVersionName: String by lazy {
        "android-tv " + (try { packageManager.getPackageInfo(packageName, 0).versionName } catch (_: Exception) { null } ?: "?")
    }

    // ── Timers ────────────────────────────────────────────────────────────────
    private val collectionTickRunnable = object : Runnable {
        override fun run() {
            // Clearing isCollectingAnalysis ends this chain: a pending run returns without
            // counting or re-posting. Posting the runnable again while a chain is pending would
            // start a second chain and count two seconds per second.
            if (!isCollectingAnalysis) return
            collectionSecondsElapsed += 1
            handler.postDelayed(this, 1_000L)
        }
    }

    private val flushRunnable = object : Runnable {
        override fun run() {
            // This uses the same stop rule as the tick: once collection is off, no further chunk
            // is sent from here and the loop ends.
            if (!isCollectingAnalysis) return
            sendCollectedSamplesChunk()
            handler.postDelayed(this, 2_000L)
        }
    }

    // Страховка: принудительно завершить сбор и загрузить всё накопленное.
    private val safetyNetRunnable = Runnable { finishAnalysisCollectionAndUpload() }

    // Таймаут попытки подключения: если обруч так и не найден,
    // попытка считается неудачной и планируется повтор.
    private val connectionAttemptTimeoutRunnable = Runnable {
        // The timeout can still fire after a connection succeeded or scanning stopped. It only
        // counts as a failure when both checks hold.
        if (!isConnected && isScanning) {
            ClientLogger.warn(
                "scan_timeout",
                "Обруч не найден за 12 сек " +
                    "(попытка ${connectionRetryHelper.currentAttempt}): выключен, далеко от телефона " +
                    "или уже подключён к другому устройству",
            )
            // The failure is recorded before the retry is scheduled.
            onConnectionFailed("Время ожидания подключения истекло")
            scheduleRetry()
        }
    }

    // ── Activity Result Launchers ─────────────────────────────────────────────
    private val mediaPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // If no WebView request is waiting, the result is ignored.
            val pending = pendingMediaRequest ?: return@registerForActivityResult
            // The field is cleared before granting, so one request is handled at most once.
            pendingMediaRequest = null
            grantCabinetMedia(pending)
        }

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Missing permissions are recomputed from the current grant state instead of being read
        // from the callback result.
        val missing = BluetoothPermissionHelper.getMissingPermissions(this)
        if (missing.isEmpty()) {
            ClientLogger.info("permissions_granted", "Клиент выдал разрешения Bluetooth")
            statusText = ""
            startConnectionFlow()
        } else {
            // After a denial, shouldShowRequestPermissionRationale returns false when the user
            // chose not to be asked again. In that case the system dialog will not appear again.
            val permanentlyDenied = missing.any { !shouldShowRequestPermissionRationale(it) }
            ClientLogger.error(
                "permissions_denied",
                if (permanentlyDenied)
                    "Клиент запретил разрешения Bluetooth насовсем — открыты настройки приложения, нужно включить вручную"
                else
                    "Клиент отказал в разрешениях Bluetooth — без них обруч не найти",
                missingPermissions = missing.joinToString(),
            )
            statusText =
                if (permanentlyDenied)
                    "Системе нужны разрешения Bluetooth для подключения к обручу. " +
                        "Сейчас откроются настройки приложения."
                else
                    BluetoothPermissionHelper.buildMissingPermissionsMessage(this, missing)
            // Settings open after the explanation is set, because no permission dialog can be
            // shown any more.
            if (permanentlyDenied) openAppPermissionSettings()
        }
    }

}
