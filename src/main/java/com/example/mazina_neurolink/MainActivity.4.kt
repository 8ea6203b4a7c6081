package com.example.mazina_neurolink

import android.util.Log
import androidx.activity.ComponentActivity
import com.boby.bluetoothconnect.LinkManager
import com.boby.bluetoothconnect.bean.BrainWave
import com.boby.bluetoothconnect.bean.Gravity
import com.boby.bluetoothconnect.classic.bean.BlueConnectDevice
import com.boby.bluetoothconnect.classic.listener.EEGPowerDataListener
import com.boby.bluetoothconnect.classic.listener.OnConnectListener
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.network.AuthSessionStore
import com.example.mazina_neurolink.network.BrainLinkApiClient
import com.example.mazina_neurolink.network.ClientLogger
import java.time.OffsetDateTime
import java.time.ZoneOffset

class MainActivity : ComponentActivity() {

    private lateinit var authSessionStore: AuthSessionStore

    private lateinit var linkManager: LinkManager

    private var latestHrvValues: List<Int> = emptyList()

    @Volatile private var debugWaveCount = 0

    @Volatile private var debugRawCount = 0

    private var rawBatchSum = 0.0

    private var rawBatchCount = 0

    private var poorSignalLogged = false

    private var lowBatteryLogged = false

    private var poorSignalSinceMs = 0L

    private val collectedSamples = mutableListOf<BrainLinkApiClient.BrainSamplePoint>()

    private var currentDevice: BlueConnectDevice? = null

    private var currentAnalysisSessionId: String? = null

    private fun restoreSavedSession() {
        if (!authSessionStore.isLoggedIn()) return

        isLoggedIn = true
        userName = authSessionStore.name
            .ifBlank { authSessionStore.email.substringBefore("@").ifBlank { "Пользователь" } }

        currentScreen = AppScreen.CONNECTION
        statusText = "Сессия восстановлена"
    }

    private fun setupLinkManager() {
        linkManager.setOnConnectListener(
            object : OnConnectListener {
                override fun onConnectStart(device: BlueConnectDevice) {
                    runOnUiThread {
                        setConnectionMessage("Поиск и подключение к обручу...")
                    }
                }

                override fun onConnectting(device: BlueConnectDevice) {
                    runOnUiThread {
                        setConnectionMessage("Подключение к обручу Almazina NeuroLink...")
                    }
                }
                override fun onConnectSuccess(device: BlueConnectDevice) {
                    ClientLogger.info(
                        event = "connected",
                        message = "Обруч подключён по Bluetooth",
                        deviceAddress = device.address,
                    )
                    runOnUiThread {
                        // Reset the per-connection log flags and cancel pending timeout or retry
                        // runnables so they cannot fire after this success.
                        poorSignalSinceMs = 0L
                        poorSignalLogged = false
                        lowBatteryLogged = false
                        cancelPendingConnectionRunnables()
                        currentDevice = device
                        currentDeviceName = "Almazina NeuroLink"
                        // The device address may be null; the dash stands in for it in the UI.
                        currentDeviceAddress = device.address ?: "—"
                        // Switch data channels before the UI marks the device as connected.
                        enableProDataChannels()
                        isConnected = true
                        isScanning = false
                        isDeviceAuthorized = true
                        setConnectionMessage("Обруч успешно подключён")

                        // Recompute the label from the last known signal value, which is 0 after a
                        // lost connection.
                        signalLabel = signalLabelFromValue(signalValue)
                        checkDeviceAuthorization()
                    }
                }

                override fun onConnectFailed(device: BlueConnectDevice) {
                    ClientLogger.warn(
                        event = "connect_failed",
                        message = "Обруч найден, но Bluetooth-подключение не удалось",
                        deviceAddress = device.address,
                    )
                    runOnUiThread {
                        // Cancel the attempt timeout before scheduling a retry, so the failure is
                        // not reported twice.
                        cancelConnectionAttemptTimeout()
                        onConnectionFailed("Не удалось подключиться к обручу Almazina NeuroLink")
                        scheduleRetry()
                    }
                }

                override fun onConnectionLost(device: BlueConnectDevice) {
                    runOnUiThread {
                        val wasAnalyzing = isCollectingAnalysis
                        val elapsed = collectionSecondsElapsed
                        val address = device.address
                        // Capture the session state before stopAnalysisDueToDisconnect runs below,
                        // so the log reports the session as it was when the link dropped.
                        val sessionId = currentAnalysisSessionId
                        ClientLogger.warn(
                            event = "connection_lost",
                            message = if (wasAnalyzing) {
                                "Связь с обручем потеряна во время сеанса (через $elapsed сек) — сеанс прерван. " +
                                    "Обычно: разрядился обруч, далеко от телефона или его сняли"
                            } else {
                                "Связь с обручем потеряна"
                            },
                            deviceAddress = address,
                            sessionId = sessionId,
                        )
                        cancelPendingConnectionRunnables()
                        currentDevice = null
                        currentDeviceName = "Almazina NeuroLink"
                        currentDeviceAddress = "—"
                        isConnected = false
                        isScanning = false
                        setConnectionMessage("Соединение с обручем потеряно")
                        signalValue = 0
                        signalLabel = "Нет сигнала"
                        // This runs last, after the connection fields are cleared.
                        stopAnalysisDueToDisconnect()
                    }
                }

                override fun onError(e: Exception) {
                    ClientLogger.error(
                        event = "bt_error",
                        message = "Ошибка Bluetooth: ${e.message ?: e.javaClass.simpleName}",
                        deviceAddress = currentDeviceAddress,
                    )
                    runOnUiThread {
                        // Same order as onConnectFailed: cancel the timeout, report the failure,
                        // then retry.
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
                    // Log the first frame and every 30th after it; the counter only feeds this
                    // log.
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
                        // Values are clamped here, so the display, the running sums and the stored
                        // sample points all use the clamped figures. Attention and meditation fall
                        // in 0–100, signal in 0–200.
                        attention = brainWave.att.coerceIn(0, 100)
                        meditation = brainWave.med.coerceIn(0, 100)
                        signalValue = brainWave.signal.coerceIn(0, 200)
                        signalLabel = signalLabelFromValue(signalValue)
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
                        // Warn once per connection when the charge is 1–15%. A reading of 0 never
                        // triggers it, and onConnectSuccess clears the flag.
                        if (batteryCapacity in 1..15 && !lowBatteryLogged) {
                            lowBatteryLogged = true
                            ClientLogger.warn(
                                event = "battery_low",
                                message = "Низкий заряд обруча: ${batteryCapacity}% — связь может оборваться",
                                deviceAddress = currentDeviceAddress,
                            )
                        }
                        heartRate = brainWave.heartRate.coerceAtLeast(0)
                        temperature = brainWave.temperature
                        ap = brainWave.ap
                        grind = brainWave.grind
                        hardwareVersion = brainWave.hardwareversion?.toString() ?: "—"
                        // A null HRV array becomes an empty list; the text shows at most the last
                        // five values.
                        latestHrvValues = brainWave.hrv?.toList().orEmpty()
                        hrvText = latestHrvValues
                            .takeLast(5)
                            .joinToString(prefix = "[", postfix = "]")
                            .ifBlank { "—" }

                        // Every frame that arrives while collecting adds one to the sample count
                        // and one point with a UTC timestamp. The timestamp is taken when the
                        // frame is processed on the UI thread.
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
                    // Log the first raw value and every 2000th after it.
                    debugRawCount++
                    if (debugRawCount == 1 || debugRawCount % 2000 == 0) {
                        Log.i("NeuroLinkData", "raw #$debugRawCount value=$value")
                    }
                    // Raw samples are summed in batches of 64 before being passed to the UI thread
                    rawBatchSum += value
                    rawBatchCount++
                    if (rawBatchCount >= 64) {
                        // Copy the totals into locals before resetting them, so the queued
                        // runnable adds this batch rather than whatever has accumulated by the
                        // time it runs.
                        val batchSum = rawBatchSum
                        val batchCount = rawBatchCount
                        rawBatchSum = 0.0
                        rawBatchCount = 0
                        runOnUiThread {
                            // The collecting flag is checked when the batch reaches the UI thread,
                            // not when its samples arrived. A batch that spans a start or stop is
                            // counted whole or dropped whole, and up to 63 samples left in an
                            // unfinished batch never reach the totals.
                            if (isCollectingAnalysis) {
                                rawSamplesCount += batchCount
                                rawSum += batchSum
                            }
                        }
                    }
                }

                override fun onGravity(address: String, gravity: Gravity) {
                    runOnUiThread {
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
                        // Work on a copy so later changes to the passed list cannot affect this
                        // runnable.
                        val safeList = rrList.toList()

                        // Show the last five RR intervals, or the single rr value when the list is
                        // empty.
                        rrText = if (safeList.isNotEmpty()) {
                            safeList
                                .takeLast(5)
                                .joinToString(prefix = "[", postfix = "]")
                        } else {
                            rr.toString()
                        }

                        if (isCollectingAnalysis) {
                            // Count either the whole RR list or, if it is empty, the single rr
                            // value when it is positive. An empty list with rr <= 0 adds nothing.
                            // For example, [800, 810] adds 2 samples and 1610 to the sum.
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
            linkManager.setDataType(13)
        } catch (_: Exception) {
        }
    }

}
