/*
 * Immutable snapshot of what the main screen shows: navigation, login, headband connection and
 * scanning, live sensor readings, analysis-collection progress and web addresses. Every field has
 * a default, so a bare MainScreenState() is a disconnected, logged-out start with zeroed readings
 * and placeholder text.
 */
package com.example.mazina_neurolink.data.model

/**
 * As a data class, updates come from copy(), which replaces only the named fields, and equality
 * compares every property.
 */
data class MainScreenState(
    val currentScreen: AppScreen = AppScreen.WELCOME,
    val isLoggedIn: Boolean = false,
    val userName: String = "",
    val isConnected: Boolean = false,
    val isScanning: Boolean = false,
    val connectionMessage: String = "Обруч не подключён",
    val signalValue: Int = 0,
    val signalLabel: String = "Нет сигнала",
    val attention: Int = 0,
    val meditation: Int = 0,
    val batteryCapacity: Int = 0,
    val heartRate: Int = 0,
    val temperature: Float = 0f,
    val ap: Int = 0,
    val grind: Int = 0,
    val hardwareVersion: String = "—",
    val hrvText: String = "—",
    val rawValue: Int = 0,
    val gravityX: Int = 0,
    val gravityY: Int = 0,
    val gravityZ: Int = 0,
    val rrText: String = "—",
    val isCollectingAnalysis: Boolean = false,
    val collectionSecondsElapsed: Int = 0,
    val collectedSamplesCount: Int = 0,
    val cabinetUrl: String = "",
    val cabinetLoadFailed: Boolean = false,
    val webPageUrl: String = "",
    val statusText: String = "",
    val isHiddenModeEnabled: Boolean = false
)
