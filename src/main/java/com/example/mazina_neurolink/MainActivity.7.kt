package com.example.mazina_neurolink

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.network.AuthSessionStore
import com.example.mazina_neurolink.network.BrainLinkApiClient
import com.example.mazina_neurolink.network.ClientLogger

class MainActivity : ComponentActivity() {

    private lateinit var authSessionStore: AuthSessionStore

    private var currentAnalysisSessionId: String? = null
    private var latestHrvValues: List<Int>? = null

    private val handler = Handler(Looper.getMainLooper())

    // Samples collected since the last upload.
    private val collectedSamples = mutableListOf<BrainLinkApiClient.BrainSamplePoint>()

    /**
     * Only reschedules itself once a second while collecting. It stops as soon as
     * isCollectingAnalysis is false.
     */
    private val collectionTickRunnable = object : Runnable {
        override fun run() {
            if (!isCollectingAnalysis) return
            handler.postDelayed(this, 1000L)
        }
    }

    // Guards against overlapping chunk uploads.
    @Volatile private var isSendingChunk = false
    @Volatile private var consecutiveChunkFailures = 0
    @Volatile private var sessionEndConfirmed = false

    private val flushRunnable = object : Runnable {
        override fun run() {
            if (!isCollectingAnalysis) return
            sendCollectedSamplesChunk()
            // Flushes every 15 seconds while collecting. An upload still in flight makes that tick
            // a no-op.
            handler.postDelayed(this, 15_000L)
        }
    }

    /**
     * One-shot flush, removed together with the other runnables when collection stops.
     */
    private val safetyNetRunnable = Runnable {
        if (isCollectingAnalysis) sendCollectedSamplesChunk()
    }

    private fun buildCurrentSummary(samplesCount: Int): BrainLinkApiClient.BrainSummary {
        // Requires samplesCount > 0. Raw, gravity and RR values are averaged over their own counts
        // and fall back to the latest reading, or 0.0 for RR, when none were summed.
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
        val sessionId = currentAnalysisSessionId ?: return
        // Only one chunk request in flight at a time.
        if (isSendingChunk || collectedSamples.isEmpty()) return

        // The snapshot is taken before clearing, so samples added while the request runs go into
        // the next chunk. A failed chunk's samples are not put back.
        val chunk = collectedSamples.toList()
        collectedSamples.clear()

        // Never below 1, so buildCurrentSummary cannot divide by zero when no samples were
        // counted.
        val samplesCount = collectedSamplesCount.coerceAtLeast(1)
        val summary = buildCurrentSummary(samplesCount)

        // Set just before the request and cleared in both callbacks. Until one of them runs, every
        // later flush returns early.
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
        if (!isCollectingAnalysis) return

        // Cleared first, so a second call returns at the guard and the tick and flush runnables
        // stop rescheduling themselves.
        isCollectingAnalysis = false
        handler.removeCallbacks(collectionTickRunnable)
        handler.removeCallbacks(flushRunnable)
        handler.removeCallbacks(safetyNetRunnable)

        val sessionId = currentAnalysisSessionId

        val samplesCount = collectedSamplesCount.coerceAtLeast(1)
        if (sessionId == null) {
            statusText = "Нет активной сессии для отправки"
            setCurrentScreen(AppScreen.CONNECTION)
            return
        }

        val chunk = collectedSamples.toList()
        collectedSamples.clear()

        // Remaining samples are sent once; the session end is confirmed whether
        // or not that upload succeeds, and only the end confirmation is retried.
        statusText = "Завершаем сеанс..."

        if (chunk.isEmpty()) {
            // Even with nothing left to upload, the server is still told the session ended.
            confirmSessionEnd(sessionId, attempt = 1)
            return
        }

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
        BrainLinkApiClient.endSession(
            token = authSessionStore.accessToken,
            sessionId = sessionId,
            reason = "user_stopped",
            onSuccess = {
                sessionEndConfirmed = true
                runOnUiThread {
                    statusText = "Сеанс завершён, данные отправлены."
                    setCurrentScreen(AppScreen.CONNECTION)
                }
            },
            onError = { error ->
                if (attempt < 3) {
                    // Retries with a delay that grows with each attempt.
                    val delayMs = attempt * 2000L
                    handler.postDelayed({ confirmSessionEnd(sessionId, attempt + 1) }, delayMs)
                } else {
                    // Gives up after three attempts and ends the session locally.
                    ClientLogger.error("session_end_failed", "Сервер не подтвердил завершение сеанса после 3 попыток: $error", sessionId = sessionId)
                    runOnUiThread {
                        statusText = "Сеанс завершён локально, подтверждение с сервера не получено (${error})."
                        setCurrentScreen(AppScreen.CONNECTION)
                    }
                }
            }
        )
    }

    // Best-effort, single-shot: uploads whatever is left and ends the session
    // without any retries.
    private fun bestEffortFinalizeSession(reason: String) {
        // With no session id, nothing is sent, not even endSession.
        val sessionId = currentAnalysisSessionId ?: return

        if (collectedSamples.isNotEmpty()) {
            val chunk = collectedSamples.toList()
            collectedSamples.clear()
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
        // Sent right away, not after the upload callback as in finishAnalysisCollectionAndUpload.
        // The two requests run independently, and failures are ignored.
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
        if (!isCollectingAnalysis) return
        isCollectingAnalysis = false
        handler.removeCallbacks(collectionTickRunnable)
        handler.removeCallbacks(flushRunnable)
        handler.removeCallbacks(safetyNetRunnable)
        statusText = "Сбор прерван: соединение потеряно"
        bestEffortFinalizeSession(reason = "disconnected")
    }

    /**
     * Zeroes every sum and per-kind count that buildCurrentSummary reads, and drops pending
     * samples.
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
        collectedSamples.clear()
    }

    /**
     * Derived from wall-clock milliseconds, so two sessions started in the same millisecond get
     * the same id.
     */
    private fun generateSessionId(): String = "brain_session_${System.currentTimeMillis()}"

    private fun signalLabelFromValue(value: Int): String {
        return when {
            // Lower is better: 0–30 is good, 31–80 is medium, and anything above 80 is weak. This
            // matches the poor-signal threshold in trackSignalForLog.
            value <= 30 -> "Хороший"
            value <= 80 -> "Средний"
            else -> "Слабый"
        }
    }

    private var poorSignalSinceMs: Long = 0L
    private var poorSignalLogged = false

    private fun trackSignalForLog(signal: Int) {
        // Readings are ignored while disconnected, and the poor-signal state is left as it was.
        if (!isConnected) return
        val now = System.currentTimeMillis()
        if (signal > 80) {
            // 0L means no poor-signal run is in progress. It is reset once the signal drops back
            // to 80 or less.
            if (poorSignalSinceMs == 0L) poorSignalSinceMs = now
            // Poor contact is logged once, only after it has lasted 20 seconds.
            val sustainedEnough = (now - poorSignalSinceMs) >= 20_000L
            if (!poorSignalLogged && sustainedEnough) {
                poorSignalLogged = true
                val detail = when {
                    // A value of 200 or more is reported as the sensor being off the skin. Values
                    // from 81 to 199 are reported as poor contact.
                    signal >= 200 -> "Датчик не касается кожи уже 20+ сек — обруч надет неправильно или волосы под датчиком"
                    else -> "Плохой контакт датчика уже 20+ сек (сигнал $signal) — данные будут шумными"
                }
                ClientLogger.warn("poor_signal", detail, deviceMac = currentDeviceAddress, sessionId = currentAnalysisSessionId)
            }
        } else {
            // Recovery is logged only after a poor_signal warning, so dips shorter than 20 seconds
            // leave no log entries.
            if (poorSignalLogged) {
                ClientLogger.info("signal_ok", "Контакт датчика восстановился", deviceMac = currentDeviceAddress, sessionId = currentAnalysisSessionId)
            }
            poorSignalSinceMs = 0L
            poorSignalLogged = false
        }
    }

    private fun isBluetoothEnabled(): Boolean {
        return try {
            // Reports false when the service or adapter is missing.
            val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.adapter?.isEnabled == true
        } catch (_: Exception) {
            // Any exception while checking is reported as enabled.
            true
        }
    }

    private fun isLocationEnabledForBleScan(): Boolean {
        // On API 31 and above, location services are not checked, and the result is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true
        }
        return try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return true
            // LocationManager.isLocationEnabled is available from API 28. Older versions count
            // location as on if either the GPS or the network provider is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
        } catch (_: Exception) {
            // A missing service or an exception is treated as location enabled.
            true
        }
    }
}
