package com.example.mazina_neurolink

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.boby.bluetoothconnect.LinkManager
import com.example.mazina_neurolink.brainlink.BrainLinkManagerFactory
import com.example.mazina_neurolink.connection.ConnectionRetryHelper
import com.example.mazina_neurolink.network.AuthSessionStore
import com.example.mazina_neurolink.network.ClientLogger
import com.example.mazina_neurolink.network.UpdateChecker
import com.example.mazina_neurolink.network.WebViewHealth

/**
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
     * These three lateinit fields are assigned only in onCreate. Touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var linkManager: LinkManager

    private lateinit var authSessionStore: AuthSessionStore

    private lateinit var connectionRetryHelper: ConnectionRetryHelper

    // ---- Геттеры/сеттеры, подключённые к обновлению UI ----

    private var currentDeviceName: String by mutableStateOf("")
    private var currentDeviceAddress: String by mutableStateOf("")

    // Состояние UI
    private var connectionState by mutableStateOf(ConnectionState.DISCONNECTED)
    private var signalValue by mutableIntStateOf(0)
    /**
     * "—" is shown until a signal value replaces it.
     */
    var signalLabel by mutableStateOf("—")
        private set

    // Общий режим анализа в приложении.
    var isCollectingAnalysis by mutableStateOf(false)
        private set
    var collectionSecondsElapsed by mutableIntStateOf(0)
        private set
    var collectedSamplesCount by mutableIntStateOf(0)
        private set

    /**
     * Starts from the build-time default until changed inside this class.
     */
    var cabinetUrl by mutableStateOf(BuildConfig.DEFAULT_CABINET_URL)
        private set

    /**
     * cabinetLoadFailed has a public setter, unlike most fields here. The cabinet callbacks set it
     * to true and back to false.
     */
    var cabinetLoadFailed by mutableStateOf(false)

    // Локальная страница из assets.
    var webPageUrl by mutableStateOf("file:///android_asset/web_catalog.html")
        private set

    // Статус (PS, сеть, сервисы и т.п.)
    var statusText by mutableStateOf("PS: ожидание")

    // Регистрация
    var registerName by mutableStateOf("")
    var registerPhone by mutableStateOf("")
    var registerEmail by mutableStateOf("")
    var registerPassword by mutableStateOf("")
    var registerPasswordConfirm by mutableStateOf("")

    // Согласие с правилами/условиями
    var registerConsent by mutableStateOf(false)

    /**
     * A null value means no update offer is shown. Dismissing the offer resets it to null.
     */
    var updateOffer by mutableStateOf<UpdateChecker.UpdateInfo?>(null)

    /**
     * This is nullable so that "no progress value" stays distinct from 0 percent.
     */
    var updateProgress by mutableStateOf<Int?>(null)
        private set

    var updateError by mutableStateOf("")
        private set

    // Диагностика WebView — проверяется на старте приложения.
    var webViewIssue by mutableStateOf<WebViewHealth.Info?>(null)

    // Нет Play Store для обновления WebView.
    var webViewNoPlayStore by mutableStateOf(false)

    var loginEmail by mutableStateOf("")
    var loginPassword by mutableStateOf("")

    var batteryCapacity by mutableIntStateOf(0)
        private set
    /**
     * heartRate starts at -1, unlike the other device readings, which start at 0.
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
    var rrText by mutableStateOf("-R-R••")
        private set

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

    /**
     * The running sums are Doubles, so adding many Int samples neither overflows nor truncates.
     */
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
    private var rawSum by mutableDoubleStateOf(0.0)
    /**
     * The raw, gravity and RR sums each have their own sample counter, separate from
     * collectedSamplesCount.
     */
    private var rawSamplesCount by mutableIntStateOf(0)
    private var gravityXSum by mutableDoubleStateOf(0.0)
    private var gravityYSum by mutableDoubleStateOf(0.0)
    private var gravityZSum by mutableDoubleStateOf(0.0)
    private var gravitySamplesCount by mutableIntStateOf(0)
    private var rrSum by mutableDoubleStateOf(0.0)
    private var rrSamplesCount by mutableIntStateOf(0)

    private val appVersionName: String by lazy {
        try {
            // versionName may be null, and getPackageInfo can throw. Both cases fall back to
            // "unknown", so logger init never fails on the version.
            packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    // ---- Системные штуки ----
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // The screen stays on only while this window is visible. The flag is dropped with the
        // window, so it needs no manual clear.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Создаем BLE-менеджер и помощник повторных подключений
        linkManager = BrainLinkManagerFactory.create(applicationContext)
        connectionRetryHelper = ConnectionRetryHelper()

        authSessionStore = AuthSessionStore(applicationContext)

        // ClientLogger gets lambdas rather than values, so each log entry reads the token and
        // email current at that moment. That includes a session restored a few lines below.
        // authSessionStore must already be assigned here, or the first lambda call throws.
        ClientLogger.init(
            applicationContext,
            appVersionName,
            { authSessionStore.accessToken },
            { authSessionStore.email }
        )
        // This is logged only after ClientLogger.init, so the start event goes through the
        // configured logger with the version and session suppliers in place.
        ClientLogger.info("app_start", "Приложение открыто", environmentSummary = environmentSummary())

        // The saved session is restored before the link manager and UI start, so nothing that
        // follows sees an empty session that is about to be filled.
        restoreSavedSession()

        setupLinkManager()

        // Проверяем, что WebView в порядке.
        checkWebView(logVersion = true)

        // Every state field is read inside composition. A change to any of them recomposes
        // LoginRegisterScreen with the new values.
        setContent {
            MaterialTheme {
                // The activity is passed in alongside the values, and the callbacks only write
                // fields of this Activity. Field changes then flow back through recomposition.
                LoginRegisterScreen(
                    activity                = this@MainActivity,
                    connectionState         = connectionState,
                    hasPairingDevice        = !linkManager.getManualDeviceAddress().isNullOrBlank(),
                    cabinetLoadFailed       = cabinetLoadFailed,
                    cabinetUrl              = cabinetUrl,
                    webPageUrl              = webPageUrl,
                    statusText              = statusText,
                    registerName            = registerName,
                    registerPhone           = registerPhone,
                    registerEmail           = registerEmail,
                    registerPassword        = registerPassword,
                    registerPasswordConfirm = registerPasswordConfirm,
                    registerConsent         = registerConsent,
                    updateOffer             = updateOffer,
                    updateProgress          = updateProgress,
                    updateError             = updateError,
                    webViewIssue            = webViewIssue,
                    webViewNoPlayStore      = webViewNoPlayStore,
                    onRecheckWebView        = {
                        checkWebView(logVersion = true)
                        Toast.makeText(
                            this@MainActivity,
                            if (webViewIssue != null) "WebView ещё требует обновления" else "WebView исправен",
                            Toast.LENGTH_SHORT
                        ).show()
                    },
                    onInstallUpdate         = { startApkUpdate() },
                    onDismissUpdate         = { 
                        updateOffer = null 
                    },
                    loginEmail              = loginEmail,
                    loginPassword           = loginPassword,
                    onLoginEmailChange      = { 
                        loginEmail = it 
                    },
                    onLoginPasswordChange   = { 
                        loginPassword = it 
                    },
                    onNameChange            = { 
                        registerName = it 
                    },
                    onPhoneChange           = { 
                        registerPhone = it 
                    },
                    onEmailChange           = { 
                        registerEmail = it 
                    },
                    onPasswordChange        = { 
                        registerPassword = it 
                    },
                    onPasswordConfirmChange = { 
                        registerPasswordConfirm = it 
                    },
                    onConsentChange         = { 
                        registerConsent = it 
                    },
                    onClearCabinetLoadFailed = { 
                        cabinetLoadFailed = false 
                    },
                    onOpenRegisterPage = {
                        statusText = "PS: модуль регистрации подготовлен отдельно от вкладок кабинета"
                    },
                    onReloadCabinetPage = {
                        cabinetLoadFailed = true
                        Toast.makeText(
                            this@MainActivity,
                            "Кабинет уже открыт. Для новой попытки подключения нужно сначала отключить БИО-браслет.",
                            Toast.LENGTH_SHORT
                        ).show()
                    },
                    onReloadExternalPage = {
                        cabinetLoadFailed = false
                        statusText = "PS: ошибка загрузки кабинета. Можно повторить подключение или обратиться в поддержку."
                    },
                    onLogin                 = {
                        statusText = "PS: авторизация должна идти в том же кабинете, что и без приложения"
                    },
                    onNavigateToLogin       = {
                        statusText = "PS: ссылка на авторизацию подготовлена"
                    },
                    onNavigateToAbout       = {
                        statusText = "PS: переход к информации о компании будет подключён отдельно"
                    }
                )
            }
        }
    }
}
