/*
 * Builds the app's Compose user interface: MainScreen receives every form value, MainScreenState
 * and action callback from its caller and passes them on to MainScreenContent, while the smaller
 * composables here draw the header, the welcome, registration, login, password reset and device
 * connection panels, and the decorative background. Data flows down as plain values and
 * MainScreenState, and user actions flow up only through lambdas. The only local state is UI
 * toggles: the header menu, dialogs and the reset form fields. Two WebView hosts show the web
 * cabinet and other pages, and the cabinet page calls back into the app through a JavaScript
 * bridge. tvAutoFocus, IsTv and injectTvFocusStyle adapt focus handling for a TV remote.
 */
package com.example.mazina_neurolink.ui.screens

import android.content.res.Configuration
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.mazina_neurolink.BuildConfig
import com.example.mazina_neurolink.data.model.MainScreenState

/**
 * Cere focus-ul de 12 ori, la fiecare 200ms, cat timp elementul
 * nu a primit inca focus-ul niciodata.
 */
fun Modifier.tvAutoFocus(): Modifier = composed {
    // remember keeps one FocusRequester across recompositions. It only works once the
    // focusRequester modifier below is attached, which is why every try comes after a delay.
    val requester = remember { FocusRequester() }
    // The flag is set on the first focus and never reset. After the element has held focus once,
    // the remaining tries do nothing, so focus is not pulled back after the user moves it away.
    val hasEverFocused = remember { mutableStateOf(false) }

    // A Unit key runs the effect once each time the element enters composition, and leaving
    // composition cancels it. In the worst case the tries span 12 × 200 ms = 2.4 s.
    LaunchedEffect(Unit) {
        repeat(12) { // retry the focus request a few times
            delay(200)
            if (!hasEverFocused.value) {
                try {
                    // Any throw, such as one raised while the requester is not yet attached to a
                    // node, is swallowed so the loop goes on to its next try.
                    requester.requestFocus()
                } catch (_: Throwable) {
                }
            }
        }
    }

    // The focus observer sets the flag on the first focus, whether that focus came from these
    // retries or from the user.
    this
        .onFocusChanged { state ->
            if (state.hasFocus) {
                hasEverFocused.value = true
            }
        }
        .focusRequester(requester)
}

val AppBackgroundTop = Color(0xFFE9E6FF)
val AppBackgroundBottom = Color(0xFFF8FAFC)
val TextPrimary = Color(0xFF172033)
val TextSecondary = Color(0xFF64748B)
/**
 * The same colour is written as #7968FF in the CSS of injectTvFocusStyle, so changing one does not
 * change the other.
 */
val Accent = Color(0xFF7968FF)
val Danger = Color(0xFFC0392B)
val PanelMaxWidth = 720.dp

/** true on a TV or set-top box: wider margins and focus highlights for the remote. */
val IsTv: Boolean
    /**
     * Kotlin's infix and binds tighter than ==, so the mask is applied before the comparison. A
     * uiMode that is TYPE_TELEVISION combined with night-mode bits still matches. Reading
     * LocalConfiguration makes callers recompose when the configuration changes.
     */
    @Composable get() = LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK ==
        Configuration.UI_MODE_TYPE_TELEVISION

/**
 * The activity's screen: keeps the header menu open or closed and hands every other value and
 * action on to MainScreenContent.
 */
@Composable
fun MainScreen(
    state: MainScreenState,
    registerName: String,
    registerPhone: String,
    registerEmail: String,
    registerPassword: String,
    registerPasswordConfirm: String,
    loginEmail: String,
    loginPassword: String,
    onRegisterNameChange: (String) -> Unit,
    onRegisterPhoneChange: (String) -> Unit,
    onRegisterEmailChange: (String) -> Unit,
    onRegisterPasswordChange: (String) -> Unit,
    onRegisterPasswordConfirmChange: (String) -> Unit,
    registerConsent: Boolean,
    onRegisterConsentChange: (Boolean) -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onLoginEmailChange: (String) -> Unit,
    onLoginPasswordChange: (String) -> Unit,
    onOpenRegister: () -> Unit,
    onOpenLogin: () -> Unit,
    onBackToWelcome: () -> Unit,
    onRegister: () -> Unit,
    onLogin: () -> Unit,
    onConnectDevice: () -> Unit,
    onDisconnect: () -> Unit,
    onStartCollection: () -> Unit,
    onFinishCollection: () -> Unit,
    onLogout: () -> Unit,
    onCabinetEndSessionNoReport: () -> Unit,
    onOpenPage: (String) -> Unit,
    onFallbackToNativeConnectionScreen: (String) -> Unit,
    onCabinetTasksCompleted: () -> Unit,
    onCabinetSessionEndedNoReport: () -> Unit,
    onCabinetMediaPermissionRequest: (PermissionRequest) -> Unit,
    onDismissCabinetError: () -> Unit,
    onOpenPersonalCabinet: () -> Unit,
    onCloseInAppPage: () -> Unit,
    onDeleteAccount: (String) -> Unit,
    onOpenResetPassword: () -> Unit,
    onRequestResetCode: (String) -> Unit,
    onConfirmReset: (String, String, String, String) -> Unit,
) {
    // The state holder itself is passed down rather than its value, so MainScreenContent can both
    // read and change it. Plain remember keeps it across recompositions but not across activity
    // recreation.
    val menuExpanded = remember { mutableStateOf(false) }
    // Several callbacks change name on the way down: onDisconnect becomes onStopConnectionClick,
    // onDismissCabinetError becomes onRetryCabinetClick, onFallbackToNativeConnectionScreen
    // becomes onCabinetError, and onOpenPage becomes onCabinetOpenLink.
    MainScreenContent(
        state = state,
        menuExpanded = menuExpanded,
        onLogoutClick = onLogout,
        onOpenRegister = onOpenRegister,
        onOpenLogin = onOpenLogin,
        onBackToWelcome = onBackToWelcome,
        onConnectClick = onConnectDevice,
        onStopConnectionClick = onDisconnect,
        onStartAnalysisClick = onStartCollection,
        onFinishAnalysisClick = onFinishCollection,
        onRetryCabinetClick = onDismissCabinetError,
        onOpenPersonalCabinetClick = onOpenPersonalCabinet,
        onCloseWebPage = onCloseInAppPage,
        onCabinetError = onFallbackToNativeConnectionScreen,
        onCabinetTasksCompleted = onCabinetTasksCompleted,
        onCabinetSessionEndedNoReport = onCabinetSessionEndedNoReport,
        onCabinetExit = onCabinetEndSessionNoReport,
        onCabinetOpenLink = onOpenPage,
        onCabinetMediaRequest = onCabinetMediaPermissionRequest,
        onDeleteAccountConfirm = onDeleteAccount,
        onOpenResetPassword = onOpenResetPassword,
        onRequestResetCode = onRequestResetCode,
        onConfirmResetPassword = onConfirmReset,
        onOpenPrivacyPolicy = onOpenPrivacyPolicy,
        registerName = registerName,
        registerPhone = registerPhone,
        registerEmail = registerEmail,
        registerPassword = registerPassword,
        registerPasswordConfirm = registerPasswordConfirm,
        onRegisterNameChange = onRegisterNameChange,
        onRegisterPhoneChange = onRegisterPhoneChange,
        onRegisterEmailChange = onRegisterEmailChange,
        onRegisterPasswordChange = onRegisterPasswordChange,
        onRegisterPasswordConfirmChange = onRegisterPasswordConfirmChange,
        registerConsent = registerConsent,
        onRegisterConsentChange = onRegisterConsentChange,
        onRegisterSubmit = onRegister,
        loginEmail = loginEmail,
        loginPassword = loginPassword,
        onLoginEmailChange = onLoginEmailChange,
        onLoginPasswordChange = onLoginPasswordChange,
        onLoginSubmit = onLogin,
    )
}

/**
 * Lays out a title row in which the title takes all width left over by the menu button, and owns
 * the about dialog.
 */
@Composable
internal fun HeaderBar(
    isLoggedIn: Boolean,
    menuExpanded: Boolean,
    onOpenMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onLogoutClick: () -> Unit,
) {
    // This state lives here rather than inside the dropdown, because the dropdown content leaves
    // composition when the menu closes. It is handed to HeaderBarDropdownMenuContent as a holder
    // that the menu content can write.
    val aboutOpen = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "NeuroLink",
            color = TextPrimary,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        // When the user is logged out, neither the button nor the dropdown is composed, so the
        // menuExpanded value has no effect.
        if (isLoggedIn) {
            Box {
                TextButton(onClick = onOpenMenu) { Text("Меню", color = Accent) }
                DropdownMenu(expanded = menuExpanded, onDismissRequest = onDismissMenu) {
                    HeaderBarDropdownMenuContent(onDismissMenu, onLogoutClick, aboutOpen)
                }
            }
        }
    }
    // The dialog is outside the Row and does not check isLoggedIn; it shows whenever aboutOpen is
    // true. VERSION_NAME comes from the Gradle build.
    if (aboutOpen.value) {
        AlertDialog(
            onDismissRequest = { aboutOpen.value = false },
            confirmButton = { TextButton(onClick = { aboutOpen.value = false }) { Text("Закрыть") } },
            title = { Text("О приложении") },
            text = {
                Text("NeuroLink ${BuildConfig.VERSION_NAME}\nПодключение ЭЭГ-обруча, сеансы анализа и отчёты.")
            },
        )
    }
}

@Composable
internal fun GlassPanel(modifier: Modifier, cornerRadius: Dp, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. The clip comes before the background so the white fill gets
    // rounded corners, and the padding comes after it so the 24 dp inset falls inside the fill. An
    // alpha of 0.9 lets the background show faintly through.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(Color.White.copy(alpha = 0.9f))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/** A still network of nodes behind the panel; brighter while a session collects data. */
@Composable
internal fun NeuralBackground(isActive: Boolean) {
    val color = Accent.copy(alpha = if (isActive) 0.35f else 0.12f)
    Canvas(Modifier.fillMaxSize()) {
        // Coordinates are fractions of the canvas size. On a 1000 × 2000 canvas, the first node
        // lands at (100, 400).
        val nodes = listOf(0.1f to 0.2f, 0.3f to 0.7f, 0.55f to 0.3f, 0.75f to 0.8f, 0.9f to 0.25f)
            .map { (x, y) -> Offset(size.width * x, size.height * y) }
        // zipWithNext joins the five nodes in list order with four segments, forming an open path
        // that does not loop back to the first node.
        nodes.zipWithNext { a, b -> drawLine(color, a, b, strokeWidth = 3f) }
        // The circles are drawn after the lines so they sit on top of the line ends.
        nodes.forEach { drawCircle(color, radius = 10f, center = it) }
    }
}

@Composable
private fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // The Password keyboard type also switches on dot masking; no other parameter controls
    // masking.
    val isPassword = keyboardType == KeyboardType.Password
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = modifier.fillMaxWidth(),
    )
}

@Composable
private fun Status(text: String) {
    // Blank text, whether empty or only spaces, emits nothing, so callers can always pass their
    // status string.
    if (text.isNotBlank()) Text(text, color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
}

@Composable
internal fun WelcomeContent(onRegisterClick: () -> Unit, onLoginClick: () -> Unit) {
    Text("Добро пожаловать", color = TextPrimary, style = MaterialTheme.typography.headlineSmall)
    Text(
        "Войдите или зарегистрируйтесь, чтобы подключить обруч и начать сеанс.",
        color = TextSecondary,
    )
    // Only this button is auto-focused, so on a TV the remote starts on registration.
    Button(onClick = onRegisterClick, modifier = Modifier.fillMaxWidth().tvAutoFocus()) { Text("Регистрация") }
    OutlinedButton(onClick = onLoginClick, modifier = Modifier.fillMaxWidth()) { Text("Вход") }
}

@Composable
internal fun RegisterContent(
    name: String,
    phone: String,
    email: String,
    password: String,
    passwordConfirm: String,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onPasswordConfirmChange: (String) -> Unit,
    consent: Boolean,
    onConsentChange: (Boolean) -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    errorText: String,
) {
    Text("Регистрация", color = TextPrimary, style = MaterialTheme.typography.headlineSmall)
    // The first field takes focus on entry. The arguments follow the order value, callback, label,
    // modifier and keyboard type.
    FormField(name, onNameChange, "Имя", Modifier.tvAutoFocus())
    FormField(phone, onPhoneChange, "Телефон", keyboardType = KeyboardType.Phone)
    FormField(email, onEmailChange, "E-mail", keyboardType = KeyboardType.Email)
    FormField(password, onPasswordChange, "Пароль", keyboardType = KeyboardType.Password)
    FormField(passwordConfirm, onPasswordConfirmChange, "Повторите пароль", keyboardType = KeyboardType.Password)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The checkbox only reports its changes. The submit button below is not disabled by it,
        // and onSubmit runs whether or not it is ticked.
        Checkbox(checked = consent, onCheckedChange = onConsentChange)
        Text("Согласен на обработку персональных данных", color = TextPrimary)
    }
    TextButton(onClick = onOpenPrivacyPolicy) { Text("Политика конфиденциальности", color = Accent) }
    Status(errorText)
    Button(onClick = onSubmit, modifier = Modifier.fillMaxWidth()) { Text("Зарегистрироваться") }
    TextButton(onClick = onBack) { Text("Назад", color = TextSecondary) }
}

@Composable
internal fun LoginContent(
    email: String,
    password: String,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    onOpenReset: () -> Unit,
    errorText: String,
) {
    Text("Вход", color = TextPrimary, style = MaterialTheme.typography.headlineSmall)
    // The modifier and the keyboard type are passed by position here, unlike the password field,
    // which names its keyboard type.
    FormField(email, onEmailChange, "E-mail", Modifier.tvAutoFocus(), KeyboardType.Email)
    FormField(password, onPasswordChange, "Пароль", keyboardType = KeyboardType.Password)
    Status(errorText)
    Button(onClick = onSubmit, modifier = Modifier.fillMaxWidth()) { Text("Войти") }
    TextButton(onClick = onOpenReset) { Text("Забыли пароль?", color = Accent) }
    TextButton(onClick = onBack) { Text("Назад", color = TextSecondary) }
}

@Composable
internal fun ResetPasswordContent(
    onBack: () -> Unit,
    onBackToMain: () -> Unit,
    onRequestCode: (String) -> Unit,
    onConfirmReset: (String, String, String, String) -> Unit,
    statusText: String,
) {
    // These fields are local, not hoisted, so they reset whenever this content leaves composition.
    // The caller only sees them through the two callbacks.
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    // This flips to true on the first press and never back. The code fields stay visible whatever
    // the request's outcome, and pressing again resends a request with the email currently typed.
    val codeRequested = remember { mutableStateOf(false) }
    Text("Сброс пароля", color = TextPrimary, style = MaterialTheme.typography.headlineSmall)
    FormField(email.value, { email.value = it }, "E-mail", Modifier.tvAutoFocus(), KeyboardType.Email)
    OutlinedButton(
        onClick = { codeRequested.value = true; onRequestCode(email.value.trim()) },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Получить код") }
    if (codeRequested.value) {
        FormField(code.value, { code.value = it }, "Код из письма", keyboardType = KeyboardType.Number)
        FormField(newPassword.value, { newPassword.value = it }, "Новый пароль", keyboardType = KeyboardType.Password)
        FormField(confirmPassword.value, { confirmPassword.value = it }, "Повторите пароль", keyboardType = KeyboardType.Password)
        // Email and code are trimmed, but both passwords are sent exactly as typed, so leading or
        // trailing spaces count. The argument order is email, code, new password, confirmation.
        Button(
            onClick = { onConfirmReset(email.value.trim(), code.value.trim(), newPassword.value, confirmPassword.value) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Сменить пароль") }
    }
    Status(statusText)
    TextButton(onClick = onBack) { Text("Назад", color = TextSecondary) }
    TextButton(onClick = onBackToMain) { Text("На главную", color = TextSecondary) }
}

@Composable
internal fun ConnectionContent(
    state: MainScreenState,
    onConnectClick: () -> Unit,
    onStopConnection: () -> Unit,
    onStartAnalysis: () -> Unit,
    onFinishEarly: () -> Unit,
    onRetryCabinet: () -> Unit,
    onOpenPersonalCabinet: () -> Unit,
    onConfirmDelete: (String) -> Unit,
) {
    // The delete dialog's visibility and its typed password are kept only while this content stays
    // composed.
    val deleteOpen = remember { mutableStateOf(false) }
    val passwordState = remember { mutableStateOf("") }
    Text(state.connectionMessage, color = TextPrimary, style = MaterialTheme.typography.titleMedium)
    Status(state.statusText)
    // The connect slot is shown only when no device is connected. While a scan runs it becomes the
    // stop button; once connected, neither appears.
    if (!state.isConnected) {
        if (state.isScanning) {
            OutlinedButton(onClick = onStopConnection, modifier = Modifier.fillMaxWidth()) { Text("Остановить поиск") }
        } else {
            Button(onClick = onConnectClick, modifier = Modifier.fillMaxWidth().tvAutoFocus()) { Text("Подключение") }
        }
    }
    Text("Сигнал: ${state.signalLabel} (${state.signalValue})", color = TextPrimary)
    Text("Внимание: ${state.attention}   Медитация: ${state.meditation}", color = TextPrimary)
    // Any negative heart rate prints a dash, so -1 shows "—" while 0 shows "0".
    Text(
        "Заряд: ${state.batteryCapacity}%   Пульс: ${if (state.heartRate >= 0) state.heartRate else "—"}   " +
            "Температура: ${state.temperature}   AP: ${state.ap}   Grind: ${state.grind}",
        color = TextSecondary,
    )
    // Extra device readings appear only when hidden mode is on in the state.
    if (state.isHiddenModeEnabled) {
        Text("Версия: ${state.hardwareVersion}   HRV: ${state.hrvText}   RR: ${state.rrText}", color = TextSecondary)
        Text(
            "Raw: ${state.rawValue}   Гравитация: ${state.gravityX} / ${state.gravityY} / ${state.gravityZ}",
            color = TextSecondary,
        )
    }
    // The start and finish buttons depend only on isCollectingAnalysis, not on isConnected, so the
    // start button also shows when no device is connected.
    if (state.isCollectingAnalysis) {
        Text(
            "Идёт сеанс: ${state.collectionSecondsElapsed} сек, отсчётов: ${state.collectedSamplesCount}",
            color = TextPrimary,
        )
        OutlinedButton(onClick = onFinishEarly, modifier = Modifier.fillMaxWidth()) { Text("Завершить досрочно") }
    } else {
        Button(onClick = onStartAnalysis, modifier = Modifier.fillMaxWidth()) { Text("Начать сеанс") }
    }
    // The retry button appears only after a cabinet load has failed; it calls the
    // onDismissCabinetError passed to MainScreen.
    if (state.cabinetLoadFailed) {
        Button(onClick = onRetryCabinet, modifier = Modifier.fillMaxWidth()) { Text("Вернуться в кабинет") }
    }
    OutlinedButton(onClick = onOpenPersonalCabinet, modifier = Modifier.fillMaxWidth()) { Text("Личный кабинет") }
    TextButton(onClick = { deleteOpen.value = true }) { Text("Удалить аккаунт", color = Danger) }
    if (deleteOpen.value) {
        AlertDialog(
            onDismissRequest = { deleteOpen.value = false },
            title = { Text("Удалить аккаунт?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Аккаунт и все данные будут удалены. Введите пароль для подтверждения.")
                    FormField(passwordState.value, { passwordState.value = it }, "Пароль", keyboardType = KeyboardType.Password)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteOpen.value = false
                        onConfirmDelete(passwordState.value)
                        passwordState.value = ""
                    },
                    enabled = passwordState.value.isNotBlank(),
                ) { DeleteAccountDialogTextButtonLabel(passwordState) }
            },
            dismissButton = { TextButton(onClick = { deleteOpen.value = false }) { Text("Отмена") } },
        )
    }
}

/** The page's signals reach the app through this object, on a WebView thread. */
internal class CabinetBridge(
    private val view: WebView,
    private val onTasksCompleted: () -> Unit,
    private val onSessionEndedNoReport: () -> Unit,
    private val onExit: () -> Unit,
) {
    /**
     * JavascriptInterface methods run on a WebView background thread rather than the main thread.
     * post moves each callback onto the view's UI thread, where Compose state changes belong.
     */
    @JavascriptInterface fun tasksCompleted() { view.post { onTasksCompleted() } }
    @JavascriptInterface fun sessionEndedNoReport() { view.post { onSessionEndedNoReport() } }
    @JavascriptInterface fun exit() { view.post { onExit() } }
}

@Composable
internal fun CabinetContent(
    modifier: Modifier,
    url: String,
    onConnectionError: (String) -> Unit,
    onTasksCompleted: () -> Unit,
    onSessionEndedNoReport: () -> Unit,
    onExitClick: () -> Unit,
    onOpenExternalUrl: (String) -> Unit,
    onMediaRequest: (PermissionRequest) -> Unit,
) {
    // The system back button calls the same exit callback as the page's exit signal, instead of
    // stepping back through the web history.
    BackHandler(onBack = onExitClick)
    // The factory runs once when the view is created and there is no update lambda. Later values
    // of url and of the callbacks are therefore not picked up by this view.
    AndroidView(modifier = modifier, factory = { context ->
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets page media start without a tap on the page.
            settings.mediaPlaybackRequiresUserGesture = false
            // The page reaches the bridge through the global name NeuroLinkApp, so renaming it
            // here also requires a change in the page's script.
            addJavascriptInterface(CabinetBridge(this, onTasksCompleted, onSessionEndedNoReport, onExitClick), "NeuroLinkApp")
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Pages of the cabinet's own host stay here; any other link leaves the session page.
                    if (request.url.host == Uri.parse(url).host) return false
                    onOpenExternalUrl(request.url.toString())
                    return true
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Only main-frame failures end the cabinet; a failing image or script in the
                    // page is ignored. The error description goes into the message passed to the
                    // fallback.
                    if (request.isForMainFrame) onConnectionError("Не удалось загрузить кабинет: ${error.description}")
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // The style is injected again after each finished page, including navigation
                    // within the site, because every new document starts without it.
                    injectTvFocusStyle(view)
                }
            }
            webChromeClient = object : WebChromeClient() {
                // The request is forwarded without a decision. The WebView waits until the
                // receiver calls grant or deny on it.
                override fun onPermissionRequest(request: PermissionRequest) {
                    onMediaRequest(request)
                }
            }
            loadUrl(url)
        }
    })
}

@Composable
internal fun InAppPageContent(modifier: Modifier, url: String, onClose: () -> Unit) {
    // The close button sits above the page at the right end and takes focus, so a remote lands on
    // it first.
    Column(modifier) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onClose, modifier = Modifier.tvAutoFocus()) { Text("Закрыть", color = Accent) }
        }
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = InAppPageWebViewClient(onClose)
                }
            },
            update = { if (it.url != url) it.loadUrl(url) },
        )
    }
}

/** Makes the focused link or button of a page visible when it is driven by a TV remote. */
fun injectTvFocusStyle(view: WebView) {
    // The function wrapper keeps the variable out of the page's global scope, and !important
    // overrides the page's own focus rules. The null callback discards the script's result.
    view.evaluateJavascript(
        "(function(){var s=document.createElement('style');" +
            "s.textContent=':focus{outline:3px solid #7968FF !important;outline-offset:2px}';" +
            "document.head.appendChild(s);})()",
        null,
    )
}
