/*
 * Builds the whole Compose screen for MainActivity from state that lives on the activity itself.
 * It copies the activity's fields into a MainScreenState and hands that to MainScreen, together
 * with the form values and callbacks. Each callback either writes a field back on the activity or
 * calls one of its methods, so this class keeps no state of its own. Two dialogs are layered on
 * top of the screen. An app update offer always wins: the WebView update dialog is drawn only
 * while updateOffer is null.
 */
package com.example.mazina_neurolink

import android.os.SystemClock
import androidx.compose.runtime.Composable
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.data.model.MainScreenState
import com.example.mazina_neurolink.network.ClientLogger
import com.example.mazina_neurolink.network.WebViewHealth
import com.example.mazina_neurolink.ui.screens.MainScreen
import com.example.mazina_neurolink.ui.screens.UpdateDialog
import com.example.mazina_neurolink.ui.screens.WebViewUpdateDialog

/**
 * Holds only the activity reference, so every call to Content reads the activity's current values
 * and keeps nothing between calls.
 */
class MainActivityContent(private val activity: MainActivity) {

    @Composable
    fun Content() {
        // A new MainScreenState is built on each call, holding the values the activity fields have
        // at that moment. Hidden mode is the one entry that comes from a call on hiddenModeHelper
        // rather than from a plain field.
        val state = MainScreenState(
            currentScreen = activity.currentScreen,
            isLoggedIn = activity.isLoggedIn,
            userName = activity.userName,
            isConnected = activity.isConnected,
            isScanning = activity.isScanning,
            connectionMessage = activity.connectionMessage,
            signalValue = activity.signalValue,
            signalLabel = activity.signalLabel,
            attention = activity.attention,
            meditation = activity.meditation,
            batteryCapacity = activity.batteryCapacity,
            heartRate = activity.heartRate,
            temperature = activity.temperature,
            ap = activity.ap,
            grind = activity.grind,
            hardwareVersion = activity.hardwareVersion,
            hrvText = activity.hrvText,
            rawValue = activity.rawValue,
            gravityX = activity.gravityX,
            gravityY = activity.gravityY,
            gravityZ = activity.gravityZ,
            rrText = activity.rrText,
            isCollectingAnalysis = activity.isCollectingAnalysis,
            collectionSecondsElapsed = activity.collectionSecondsElapsed,
            collectedSamplesCount = activity.collectedSamplesCount,
            cabinetUrl = activity.cabinetUrl,
            cabinetLoadFailed = activity.cabinetLoadFailed,
            webPageUrl = activity.webPageUrl,
            statusText = activity.statusText,
            isHiddenModeEnabled = activity.hiddenModeHelper.isEnabled()
        )
        // The register and login form values are passed alongside state rather than inside it, and
        // each setter writes straight back to the matching activity field. The navigation
        // callbacks clear statusText before switching screens, so a message from one screen does
        // not carry over to the next. onDismissCabinetError clears cabinetLoadFailed and then sets
        // the screen to CABINET.
        MainScreen(
            state = state,
            registerName = activity.registerName,
            registerPhone = activity.registerPhone,
            registerEmail = activity.registerEmail,
            registerPassword = activity.registerPassword,
            registerPasswordConfirm = activity.registerPasswordConfirm,
            loginEmail = activity.loginEmail,
            loginPassword = activity.loginPassword,
            onRegisterNameChange = { activity.registerName = it },
            onRegisterPhoneChange = { activity.registerPhone = it },
            onRegisterEmailChange = { activity.registerEmail = it },
            onRegisterPasswordChange = { activity.registerPassword = it },
            onRegisterPasswordConfirmChange = { activity.registerPasswordConfirm = it },
            registerConsent = activity.registerConsent,
            onRegisterConsentChange = { activity.registerConsent = it },
            onOpenPrivacyPolicy = { activity.openPrivacyPolicy() },
            onLoginEmailChange = { activity.loginEmail = it },
            onLoginPasswordChange = { activity.loginPassword = it },
            onOpenRegister = { activity.statusText = ""; activity.currentScreen = AppScreen.REGISTER },
            onOpenLogin = { activity.statusText = ""; activity.currentScreen = AppScreen.LOGIN },
            onBackToWelcome = { activity.statusText = ""; activity.currentScreen = AppScreen.WELCOME },
            onRegister = { activity.registerUser() },
            onLogin = { activity.loginUser() },
            onConnectDevice = { activity.checkPermissionsAndConnect() },
            onDisconnect = { activity.stopConnectionFlow() },
            onStartCollection = { activity.startAnalysisCollection() },
            onFinishCollection = { activity.finishAnalysisCollectionAndUpload() },
            onLogout = { activity.logoutToWelcome() },
            onCabinetEndSessionNoReport = { activity.exitCabinetByBack() },
            onOpenPage = { activity.openInAppPage(it) },
            onFallbackToNativeConnectionScreen = { message -> activity.fallbackToNativeConnectionScreen(message) },
            onCabinetTasksCompleted = { activity.onCabinetTasksCompleted() },
            onCabinetSessionEndedNoReport = { activity.onCabinetSessionEndedNoReport() },
            onCabinetMediaPermissionRequest = { request -> activity.onCabinetMediaRequest(request) },
            onDismissCabinetError = { activity.cabinetLoadFailed = false; activity.currentScreen = AppScreen.CABINET },
            onOpenPersonalCabinet = { activity.openPersonalCabinet() },
            onCloseInAppPage = { activity.closeInAppPage() },
            onDeleteAccount = { password -> activity.deleteAccount(password) },
            onOpenResetPassword = { activity.statusText = ""; activity.currentScreen = AppScreen.RESET_PASSWORD },
            onRequestResetCode = { email -> activity.requestPasswordResetCode(email) },
            onConfirmReset = { email, code, newPassword, confirmPassword ->
                activity.confirmPasswordReset(email, code, newPassword, confirmPassword)
            }
        )

        // Диалог обновления WebView показывается, только если нет
        // предложения обновить само приложение.
        if (activity.updateOffer == null) {
            // This block is reached only when webViewIssue is non-null. The first lambda handles
            // the update button and the second handles continuing without the update.
            activity.webViewIssue?.let { info ->
                WebViewUpdateDialog(
                    info.label,
                    activity.webViewNoPlayStore,
                    {
                        // The WebView label is logged before the store is opened, so the tap is
                        // recorded even if opening the store fails.
                        ClientLogger.info(
                            "webview_update_opened",
                            "Клиент нажал «Обновить» WebView (версия " + info.label + ")"
                        )
                        // openInPlayStore returns false when the store could not be opened. In
                        // that case a warning is logged and webViewNoPlayStore is set.
                        if (!WebViewHealth.openInPlayStore(activity, info)) {
                            ClientLogger.warn(
                                "webview_no_play",
                                "Нет Google Play — WebView не обновить из приложения"
                            )
                            // The webViewNoPlayStore flag is the second argument to
                            // WebViewUpdateDialog, so on the next composition the dialog is drawn
                            // with the no-store state.
                            activity.webViewNoPlayStore = true
                        }
                    },
                    {
                        ClientLogger.info(
                            "webview_update_skipped",
                            "Клиент продолжил без обновления WebView (версия " + info.label + ")"
                        )
                        // The dismissal is recorded in its own flag before webViewIssue is
                        // cleared. Clearing webViewIssue is what makes the let block skip the
                        // dialog on the next composition.
                        activity.webViewIssueDismissed = true
                        activity.webViewIssue = null
                    }
                )
            }
        }

        // The version, notes, required flag and self-install flag all come from the offer, while
        // progress and error are read live from the activity. The first lambda starts the update
        // through openUpdate and the second postpones it.
        activity.updateOffer?.let { info ->
            UpdateDialog(
                info.versionName,
                info.notes,
                info.isRequired,
                info.selfInstall,
                activity.updateProgress,
                activity.updateError,
                { activity.openUpdate(info) },
                {
                    // The postponement is logged with the version being postponed.
                    ClientLogger.info(
                        "update_later",
                        "Клиент отложил обновление до " + info.versionName
                    )
                    // Следующая проверка обновлений не раньше чем через сутки.
                    activity.nextUpdateCheckAt = SystemClock.elapsedRealtime() + MainActivity.UPDATE_LATER_MS
                    // Clearing the offer removes this dialog. If webViewIssue is still set,
                    // clearing it also lets the WebView dialog above appear on the next
                    // composition.
                    activity.updateOffer = null
                }
            )
        }
    }
}
