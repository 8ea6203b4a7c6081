package com.example.mazina_neurolink

import android.os.Build
import android.util.Patterns
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.boby.bluetoothconnect.classic.bean.BlueConnectDevice
import com.example.mazina_neurolink.connection.ConnectionRetryHelper
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.network.AuthSessionStore
import com.example.mazina_neurolink.network.BrainLinkAuthApi
import com.example.mazina_neurolink.network.ClientLogger
import com.example.mazina_neurolink.permissions.BluetoothPermissionHelper

class MainActivity : ComponentActivity() {

    private lateinit var authSessionStore: AuthSessionStore

    private lateinit var connectionRetryHelper: ConnectionRetryHelper

    private var currentAnalysisSessionId: String? = null
    private var currentDevice: BlueConnectDevice? = null

    @Volatile
    private var sessionEndConfirmed: Boolean = false

    /**
     * Registered as a property initializer so it exists before the activity is started, which
     * registerForActivityResult requires; the result is handled here rather than in
     * checkPermissionsAndConnect.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { result ->
            val deniedPermissions =
                result.filterValues { granted -> !granted }.keys

            // Only when every requested permission came back granted does the connection flow
            // start; a single denial stops it.
            if (deniedPermissions.isEmpty()) {
                ClientLogger.info(
                    event = "permissions_granted",
                    message = "Все Bluetooth-разрешения выданы пользователем",
                )
                // Clears the missing-permissions text shown before the system dialog opened.
                setStatusText("")
                startConnectionFlow()
            } else {
                val deniedList = deniedPermissions.joinToString()
                ClientLogger.warn(
                    event = "permissions_denied",
                    message = "Пользователь отклонил Bluetooth-разрешения",
                    details = deniedList,
                )
                val deniedMessage =
                    BluetoothPermissionHelper.buildDeniedPermissionsMessage(deniedPermissions)
                val settingsHint =
                    buildString {
                        append("Откройте настройки телефона: ")
                        append("Приложения → NeuroLink → Разрешения → ")
                        append("Устройства рядом (Bluetooth)")
                    }
                // The denied list comes first and the settings path second, because once denied
                // the dialog may not appear again and only system settings can grant the
                // permission.
                setStatusText("$deniedMessage\n\n$settingsHint")
            }
        }

    /**
     * Checks run in a fixed order (blanks, e-mail format, consent, matching passwords, length) and
     * only the first failure is shown.
     */
    fun registerUser() {
        if (getRegisterName().isBlank() ||
            getRegisterPhone().isBlank() ||
            getRegisterEmail().isBlank() ||
            getRegisterPassword().isBlank() ||
            getRegisterPasswordConfirm().isBlank()
        ) {
            setStatusText("Заполните все поля")
            return
        }

        val emailValue = getRegisterEmail().trim()
        val isValidEmail = Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()
        if (!isValidEmail) {
            setStatusText("Введите корректный e-mail")
            return
        }

        if (!getRegisterConsent()) {
            setStatusText("Отметьте согласие на обработку персональных данных")
            return
        }

        // Passwords are compared untrimmed, so a trailing space makes them differ.
        if (getRegisterPassword() != getRegisterPasswordConfirm()) {
            setStatusText("Пароли не совпадают")
            return
        }

        val passwordValue = getRegisterPassword()
        // Counts characters of the raw value: "12345" is rejected, "123456" passes.
        val isPasswordLongEnough = passwordValue.length >= 6
        if (!isPasswordLongEnough) {
            setStatusText("Пароль должен быть не короче 6 символов")
            return
        }

        setStatusText("Регистрируем пользователя...")

        // The form fields are read again inside the callbacks, when they run, not captured when
        // the request is sent.
        BrainLinkAuthApi.register(
            accountName = getRegisterName().trim(),
            phone = getRegisterPhone().trim(),
            email = getRegisterEmail().trim(),
            password = getRegisterPassword(),
            passwordConfirm = getRegisterPasswordConfirm(),
            consentPersonalData = getRegisterConsent(),
            onSuccess = {
                // После /register сразу логинимся теми же данными
                BrainLinkAuthApi.login(
                    emailOrPhone = getRegisterEmail().trim(),
                    password = getRegisterPassword(),
                    onSuccess = { loginResult ->
                        authSessionStore.saveSession(
                            accessToken = loginResult.accessToken,
                            userId = loginResult.userId,
                            email = loginResult.email,
                            name = loginResult.name.ifBlank { getRegisterName().trim() },
                        )

                        runOnUiThread {
                            // Falls back to the name typed at registration when the server returns
                            // a blank name, matching what was stored in the session.
                            setUserName(
                                loginResult.name.ifBlank { getRegisterName().trim() },
                            )
                            setLoggedIn(true)
                            setStatusText("Регистрация успешна")
                            goToConnectionScreen()
                        }
                    },
                    onError = { message ->
                        runOnUiThread {
                            setStatusText("Регистрация прошла, но вход не выполнен: $message")
                            // Registration already succeeded, so the user is sent to the login
                            // screen with the e-mail filled in instead of staying on the
                            // registration form.
                            setCurrentScreen(AppScreen.LOGIN)
                            setLoginEmail(getRegisterEmail().trim())
                        }
                    },
                )
            },
            onError = { message ->
                ClientLogger.warn(
                    event = "register_failed",
                    message = "Регистрация не прошла: $message",
                    details = "Почта: ${getRegisterEmail().trim()}",
                )
                runOnUiThread {
                    setStatusText(message)
                }
            },
        )
    }

    fun loginUser() {
        if (getLoginEmail().isBlank() || getLoginPassword().isBlank()) {
            setStatusText("Введите почту и пароль")
            return
        }

        // Only an e-mail-shaped value gets past this check, although the login call names its
        // parameter emailOrPhone.
        val isValidEmail = Patterns.EMAIL_ADDRESS.matcher(getLoginEmail().trim()).matches()
        if (!isValidEmail) {
            setStatusText("Введите корректный e-mail")
            return
        }

        setStatusText("Выполняем вход...")

        BrainLinkAuthApi.login(
            emailOrPhone = getLoginEmail().trim(),
            password = getLoginPassword(),
            onSuccess = { result ->
                authSessionStore.saveSession(
                    accessToken = result.accessToken,
                    userId = result.userId,
                    email = result.email,
                    name = result.name.ifBlank { result.email.substringBefore("@") },
                )

                runOnUiThread {
                    setUserName(
                        result.name.ifBlank { result.email.substringBefore("@").ifBlank { "Пользователь" } },
                    )
                    setLoggedIn(true)
                    setStatusText("Вход выполнен")
                    goToConnectionScreen()
                }
            },
            onError = { message ->
                ClientLogger.warn(
                    event = "login_failed",
                    message = "Не удалось войти: $message",
                    details = "Почта: ${getLoginEmail().trim()}",
                )
                runOnUiThread {
                    setStatusText(message)
                }
            },
        )
    }

    fun requestPasswordResetCode(email: String) {
        if (email.isBlank()) {
            setStatusText("Введите почту")
            return
        }
        setStatusText("Отправляем письмо...")
        BrainLinkAuthApi.requestPasswordResetCode(
            email = email,
            onSuccess = { devCode ->
                runOnUiThread {
                    // A non-blank devCode is shown to the user directly; blank means only the
                    // e-mail was sent.
                    setStatusText(
                        if (devCode.isNotBlank()) {
                            "Код отправлен. Код (тест-режим): $devCode"
                        } else {
                            "Письмо отправлено"
                        },
                    )
                }
            },
            onError = { message ->
                runOnUiThread {
                    setStatusText("Не удалось отправить письмо: $message")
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
        if (email.isBlank() || code.isBlank() || newPassword.isBlank() || confirmPassword.isBlank()) {
            setStatusText("Заполните все поля")
            return
        }
        if (newPassword != confirmPassword) {
            setStatusText("Пароли не совпадают")
            return
        }
        // Same minimum length as registration.
        if (newPassword.length < 6) {
            setStatusText("Пароль должен быть не короче 6 символов")
            return
        }

        setStatusText("Сбрасываем пароль...")
        BrainLinkAuthApi.resetPassword(
            email = email,
            code = code,
            newPassword = newPassword,
            newPasswordConfirm = confirmPassword,
            onSuccess = {
                runOnUiThread {
                    setStatusText("Пароль изменён. Войдите с новым паролем")
                    setLoginEmail(email)
                    // The new password is not carried over; the user must type it on the login
                    // screen.
                    setLoginPassword("")
                    setCurrentScreen(AppScreen.LOGIN)
                }
            },
            onError = { message ->
                runOnUiThread {
                    setStatusText("Не удалось сбросить пароль: $message")
                }
            },
        )
    }

    /**
     * Resets every connection and analysis field so nothing from an earlier session or user
     * carries over; the device name is a placeholder until a real device is chosen.
     */
    private fun goToConnectionScreen() {
        setCurrentScreen(AppScreen.CONNECTION)

        setConnected(false)
        setScanning(false)
        setDeviceAuthorized(true)
        setConnectionMessage("Обруч не подключён")
        setSignalValue(0)
        setSignalLabel("Нет сигнала")
        setCollectingAnalysis(false)
        setCollectionSecondsElapsed(0)
        setCollectedSamplesCount(0)
        currentDevice = null
        setCurrentDeviceName("Sample NeuroLink")
        setCurrentDeviceAddress("—")
        currentAnalysisSessionId = null
        sessionEndConfirmed = false

        setCabinetUrl("")
        setCabinetLoadFailed(false)

        resetAccumulation()
    }

    fun checkPermissionsAndConnect() {
        val missingPermissions =
            BluetoothPermissionHelper.getMissingPermissions(this)

        if (missingPermissions.isEmpty()) {
            setStatusText("")
            startConnectionFlow()
        } else {
            ClientLogger.info(
                event = "permissions_requested",
                message = "Запрошены разрешения Bluetooth у клиента",
                details = missingPermissions.joinToString(),
            )
            setStatusText(
                BluetoothPermissionHelper.buildMissingPermissionsMessage(this, missingPermissions),
            )
            // The explanation is shown first, and the outcome arrives in permissionLauncher's
            // callback, not here.
            permissionLauncher.launch(missingPermissions.toTypedArray())
        }
    }

    private fun startConnectionFlow() {
        // Prevents a second scan or connection from starting on a repeated tap.
        if (isScanning() || isConnected()) {
            return
        }
        // With Bluetooth off nothing is attempted; the user has to tap again after enabling it.
        if (!isBluetoothEnabled()) {
            ClientLogger.error(
                event = "bluetooth_off",
                message = "Bluetooth на телефоне выключен — поиск обруча невозможен",
            )
            setConnectionMessage("Bluetooth выключен")
            setStatusText("Включите Bluetooth на телефоне и нажмите «Подключение» ещё раз")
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
            setStatusText(
                "Если обруч не находится — включите геолокацию (местоположение) на телефоне",
            )
        }

        // Earlier scheduled attempts are cancelled and the retry helper reset, so this flow starts
        // fresh and does not overlap a previous one.
        cancelPendingConnectionRunnables()
        connectionRetryHelper.reset()
        tryConnect()
    }

}
