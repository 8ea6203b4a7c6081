package com.example.mazina_neurolink

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import com.boby.bluetoothconnect.LinkManager
import com.boby.bluetoothconnect.classic.bean.BlueConnectDevice
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.network.AuthSessionStore
import com.example.mazina_neurolink.network.ClientLogger

class MainActivity : ComponentActivity() {
    private lateinit var authSessionStore: AuthSessionStore
    private var currentAnalysisSessionId: String? = null
    private var currentDevice: BlueConnectDevice? = null
    private lateinit var linkManager: LinkManager
    @Volatile
    private var sessionEndConfirmed = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * logEvent false skips only the log line; the full reset still runs.
     */
    private fun logoutToWelcome(logEvent: Boolean = true) {
        if (logEvent) ClientLogger.info("logout", "Клиент вышел из аккаунта")

        // Pending collection, flush and safety-net callbacks are removed first so none of them can
        // run against the state being torn down below.
        handler.removeCallbacks(collectionTickRunnable)
        handler.removeCallbacks(flushRunnable)
        handler.removeCallbacks(safetyNetRunnable)

        // The flag is cleared before finalizing, so collection already reads as stopped while the
        // session is finalized.
        if (isCollectingAnalysis) {
            isCollectingAnalysis = false
            bestEffortFinalizeSession("logout")
        }

        // Each link step has its own try so a failure in one never skips the others or the local
        // reset below.
        try { linkManager.stopScan() } catch (_: Exception) {}
        currentDevice?.let { try { linkManager.disconnectDevice(it) } catch (_: Exception) {} }

        authSessionStore.clear()

        currentScreen = AppScreen.WELCOME
        isLoggedIn = false
        userName = ""
        isConnected = false
        isScanning = false
        deviceAuthorized = true
        connectionMessage = "Обруч не подключён"
        signalValue = 0
        signalLabel = "Нет сигнала"
        isCollectingAnalysis = false
        collectionSecondsElapsed = 0
        collectedSamplesCount = 0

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

        resetAccumulation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Снимаем все отложенные задачи.
        handler.removeCallbacksAndMessages(null)
        try { linkManager.stopScan() } catch (_: Exception) {}
        currentDevice?.let { try { linkManager.disconnectDevice(it) } catch (_: Exception) {} }
        // The link manager is destroyed last, after scanning stops and the device is released.
        try { linkManager.onDestroy() } catch (_: Exception) {}
    }

    companion object
}
