/*
 * Wraps the main screen's switchable panel in a glass-styled card. The card uses a fillMaxWidth
 * and widthIn(max = PanelMaxWidth) modifier and a corner radius of 20 dp when IsTv is true, 22 dp
 * otherwise. Every form value and callback arrives as a parameter and is passed through by name,
 * unchanged, to MainScreenPanelContent, so this layer holds no state of its own. The function
 * extends AnimatedVisibilityScope, so it can only be called from inside a block that provides that
 * scope.
 */
package com.example.mazina_neurolink.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.mazina_neurolink.data.model.MainScreenState

/**
 * Any new input for the main screen has to be added in three places: this signature, the
 * forwarding call below and MainScreenPanelContent's own signature. This is because every argument
 * is relayed by name and none is read here.
 */
@Composable
internal fun AnimatedVisibilityScope.MainScreenAnimatedContent(state: MainScreenState, onOpenRegister: () -> Unit, onOpenLogin: () -> Unit, registerName: String, registerPhone: String, registerEmail: String, registerPassword: String, registerPasswordConfirm: String, onRegisterNameChange: (String) -> Unit, onRegisterPhoneChange: (String) -> Unit, onRegisterEmailChange: (String) -> Unit, onRegisterPasswordChange: (String) -> Unit, onRegisterPasswordConfirmChange: (String) -> Unit, registerConsent: Boolean, onRegisterConsentChange: (Boolean) -> Unit, onOpenPrivacyPolicy: () -> Unit, onRegisterSubmit: () -> Unit, onBackToWelcome: () -> Unit, loginEmail: String, loginPassword: String, onLoginEmailChange: (String) -> Unit, onLoginPasswordChange: (String) -> Unit, onLoginSubmit: () -> Unit, onOpenResetPassword: () -> Unit, onRequestResetCode: (String) -> Unit, onConfirmResetPassword: (String, String, String, String) -> Unit, onConnectClick: () -> Unit, onStopConnectionClick: () -> Unit, onStartAnalysisClick: () -> Unit, onFinishAnalysisClick: () -> Unit, onRetryCabinetClick: () -> Unit, onOpenPersonalCabinetClick: () -> Unit, onDeleteAccountConfirm: (String) -> Unit) {
    GlassPanel(
        modifier = Modifier.fillMaxWidth().widthIn(max = PanelMaxWidth),
        cornerRadius = if (IsTv) 20.dp else 22.dp,
    ) {
        // GlassPanel's content lambda provides the ColumnScope receiver that
        // MainScreenPanelContent needs, which is why the call sits inside that lambda and not
        // beside it.
        MainScreenPanelContent(state = state, onOpenRegister = onOpenRegister, onOpenLogin = onOpenLogin, registerName = registerName, registerPhone = registerPhone, registerEmail = registerEmail, registerPassword = registerPassword, registerPasswordConfirm = registerPasswordConfirm, onRegisterNameChange = onRegisterNameChange, onRegisterPhoneChange = onRegisterPhoneChange, onRegisterEmailChange = onRegisterEmailChange, onRegisterPasswordChange = onRegisterPasswordChange, onRegisterPasswordConfirmChange = onRegisterPasswordConfirmChange, registerConsent = registerConsent, onRegisterConsentChange = onRegisterConsentChange, onOpenPrivacyPolicy = onOpenPrivacyPolicy, onRegisterSubmit = onRegisterSubmit, onBackToWelcome = onBackToWelcome, loginEmail = loginEmail, loginPassword = loginPassword, onLoginEmailChange = onLoginEmailChange, onLoginPasswordChange = onLoginPasswordChange, onLoginSubmit = onLoginSubmit, onOpenResetPassword = onOpenResetPassword, onRequestResetCode = onRequestResetCode, onConfirmResetPassword = onConfirmResetPassword, onConnectClick = onConnectClick, onStopConnectionClick = onStopConnectionClick, onStartAnalysisClick = onStartAnalysisClick, onFinishAnalysisClick = onFinishAnalysisClick, onRetryCabinetClick = onRetryCabinetClick, onOpenPersonalCabinetClick = onOpenPersonalCabinetClick, onDeleteAccountConfirm = onDeleteAccountConfirm)
    }
}
