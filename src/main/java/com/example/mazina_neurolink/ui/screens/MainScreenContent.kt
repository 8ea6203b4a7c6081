/*
 * Lays out the app's main screen: a vertical gradient, an optional animated background, an
 * optional header bar, and then one content area picked from state.currentScreen. The web page and
 * cabinet screens each fill the remaining space directly, while every other screen goes into a
 * scrolling column whose content fades and slides in once. The only state this code writes is the
 * caller's menuExpanded flag, changed from the header callbacks. Form values and event callbacks
 * are passed down unchanged to child composables. The IsTv flag changes padding, spacing and
 * vertical arrangement, and fullBleed removes the background animation, header and padding.
 */
package com.example.mazina_neurolink.ui.screens

import android.webkit.PermissionRequest
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.data.model.MainScreenState

/**
 * Callers may leave out the cabinet callbacks and fullBleed. The callbacks then default to empty
 * lambdas, so those cabinet events are ignored, and fullBleed defaults to false, which gives the
 * full layout with header and padding.
 */
@Composable
internal fun MainScreenContent(
    state: MainScreenState,
    menuExpanded: MutableState<Boolean>,
    fullBleed: Boolean = false,
    onLogoutClick: () -> Unit,
    onOpenRegister: () -> Unit,
    onOpenLogin: () -> Unit,
    onBackToWelcome: () -> Unit,
    onConnectClick: () -> Unit,
    onStopConnectionClick: () -> Unit,
    onStartAnalysisClick: () -> Unit,
    onFinishAnalysisClick: () -> Unit,
    onRetryCabinetClick: () -> Unit,
    onOpenPersonalCabinetClick: () -> Unit,
    onCloseWebPage: () -> Unit,
    onCabinetError: (String) -> Unit = {},
    onCabinetTasksCompleted: () -> Unit = {},
    onCabinetSessionEndedNoReport: () -> Unit = {},
    onCabinetExit: () -> Unit = {},
    onCabinetOpenLink: (String) -> Unit = {},
    onCabinetMediaRequest: (PermissionRequest) -> Unit = {},
    onDeleteAccountConfirm: (password: String) -> Unit,
    onOpenResetPassword: () -> Unit,
    onRequestResetCode: (String) -> Unit,
    onConfirmResetPassword: (String, String, String, String) -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    registerName: String,
    registerPhone: String,
    registerEmail: String,
    registerPassword: String,
    registerPasswordConfirm: String,
    onRegisterNameChange: (String) -> Unit,
    onRegisterPhoneChange: (String) -> Unit,
    onRegisterEmailChange: (String) -> Unit,
    onRegisterPasswordChange: (String) -> Unit,
    onRegisterPasswordConfirmChange: (String) -> Unit,
    registerConsent: Boolean,
    onRegisterConsentChange: (Boolean) -> Unit,
    onRegisterSubmit: () -> Unit,
    loginEmail: String,
    loginPassword: String,
    onLoginEmailChange: (String) -> Unit,
    onLoginPasswordChange: (String) -> Unit,
    onLoginSubmit: () -> Unit
) {
    // Children of the Box are drawn in order, so the neural background sits under the Column. The
    // gradient runs from AppBackgroundTop to AppBackgroundBottom and stays visible even in
    // full-bleed mode.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(AppBackgroundTop, AppBackgroundBottom)
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Full-bleed screens drop the animated background, the header and the outer padding.
        if (!fullBleed) {
            // Its activity follows state.isCollectingAnalysis, so the background reacts while
            // analysis data is being collected.
            NeuralBackground(isActive = state.isCollectingAnalysis)
        }
        // Padding is chosen in this order: full-bleed, then TV, then everything else. For example,
        // a phone gets 20 dp horizontal and 24 dp vertical padding, a TV gets 48 dp and 20 dp, and
        // a full-bleed screen gets 0 dp on both.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = if (fullBleed) 0.dp else if (IsTv) 48.dp else 20.dp,
                    vertical = if (fullBleed) 0.dp else if (IsTv) 20.dp else 24.dp
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (!fullBleed) {
                // The menu's open state is owned by the caller through menuExpanded. Logout sets
                // it to false before calling onLogoutClick, so the menu is not left open when the
                // screen changes.
                HeaderBar(
                    isLoggedIn = state.isLoggedIn,
                    menuExpanded = menuExpanded.value,
                    onOpenMenu = { menuExpanded.value = true },
                    onDismissMenu = { menuExpanded.value = false },
                    onLogoutClick = {
                        menuExpanded.value = false
                        onLogoutClick()
                    }
                )

                // This gap between the header and the content exists only when the header is
                // shown. It is 12 dp on TV and 18 dp elsewhere.
                Spacer(modifier = Modifier.height(if (IsTv) 12.dp else 18.dp))
            }

            // The web page and cabinet branches come before the scrolling column and sit outside
            // it. Inside a vertical scroll the height is unbounded, so fillMaxSize could not give
            // them the remaining screen height there.
            if (state.currentScreen == AppScreen.WEB_PAGE) {
                InAppPageContent(
                    modifier = Modifier.fillMaxSize(),
                    url = state.webPageUrl,
                    onClose = onCloseWebPage
                )
            } else if (state.currentScreen == AppScreen.CABINET) {
                // The cabinet reports its own outcomes through these callbacks: errors, completed
                // tasks, a session ending without a report, exit, external links and media
                // permission requests. The PermissionRequest is passed on so the caller decides
                // how to answer it.
                CabinetContent(
                    modifier = Modifier.fillMaxSize(),
                    url = state.cabinetUrl,
                    onConnectionError = onCabinetError,
                    onTasksCompleted = onCabinetTasksCompleted,
                    onSessionEndedNoReport = onCabinetSessionEndedNoReport,
                    onExitClick = onCabinetExit,
                    onOpenExternalUrl = onCabinetOpenLink,
                    onMediaRequest = onCabinetMediaRequest
                )
            } else {
                // Every screen except the web page and the cabinet is shown in this scrollable
                // column. On TV it uses centered arrangement, and on other devices it is
                // top-aligned.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = if (IsTv) Arrangement.Center else Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The vertical slide starts a quarter of the content height below its resting
                    // place. For example, content 400 px tall starts 100 px lower.
                    // The state starts hidden, so the enter animation plays when the column is first composed.
                    AnimatedVisibility(
                        visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
                        enter = fadeIn(animationSpec = tween(650)) +
                            slideInVertically(animationSpec = tween(650, easing = FastOutSlowInEasing)) { it / 4 }
                    ) {
                        // All registration and login field values and their change handlers are
                        // hoisted. This composable only forwards them, so the text and consent
                        // state live with the caller and survive the enter animation.
                        MainScreenAnimatedContent(
                            state = state,
                            onOpenRegister = onOpenRegister,
                            onOpenLogin = onOpenLogin,
                            onBackToWelcome = onBackToWelcome,
                            onConnectClick = onConnectClick,
                            onStopConnectionClick = onStopConnectionClick,
                            onStartAnalysisClick = onStartAnalysisClick,
                            onFinishAnalysisClick = onFinishAnalysisClick,
                            onRetryCabinetClick = onRetryCabinetClick,
                            onOpenPersonalCabinetClick = onOpenPersonalCabinetClick,
                            onDeleteAccountConfirm = onDeleteAccountConfirm,
                            onOpenResetPassword = onOpenResetPassword,
                            onRequestResetCode = onRequestResetCode,
                            onConfirmResetPassword = onConfirmResetPassword,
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
                            onRegisterSubmit = onRegisterSubmit,
                            loginEmail = loginEmail,
                            loginPassword = loginPassword,
                            onLoginEmailChange = onLoginEmailChange,
                            onLoginPasswordChange = onLoginPasswordChange,
                            onLoginSubmit = onLoginSubmit
                        )
                    }
                    // Only non-TV layouts get this trailing 18 dp spacer, which leaves room below
                    // the last item at the end of the scroll.
                    if (!IsTv) {
                        Spacer(modifier = Modifier.height(18.dp))
                    }
                }
            }
        }
    }
}
