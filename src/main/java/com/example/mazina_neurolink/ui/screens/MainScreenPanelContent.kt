/*
 * Chooses the panel body for the current screen. The value of state.currentScreen selects one
 * composable, and each branch passes only the values and callbacks that screen uses. Form text is
 * owned by the caller and arrives as plain values paired with change callbacks, so the forms hold
 * none of it here. state.statusText serves as the message line for the register, login and reset
 * screens, while the connection screen receives the whole state. The cabinet and web page screens
 * put nothing in this panel.
 */
package com.example.mazina_neurolink.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.data.model.MainScreenState

@Composable
internal fun ColumnScope.MainScreenPanelContent(state: MainScreenState, onOpenRegister: () -> Unit, onOpenLogin: () -> Unit, registerName: String, registerPhone: String, registerEmail: String, registerPassword: String, registerPasswordConfirm: String, onRegisterNameChange: (String) -> Unit, onRegisterPhoneChange: (String) -> Unit, onRegisterEmailChange: (String) -> Unit, onRegisterPasswordChange: (String) -> Unit, onRegisterPasswordConfirmChange: (String) -> Unit, registerConsent: Boolean, onRegisterConsentChange: (Boolean) -> Unit, onOpenPrivacyPolicy: () -> Unit, onRegisterSubmit: () -> Unit, onBackToWelcome: () -> Unit, loginEmail: String, loginPassword: String, onLoginEmailChange: (String) -> Unit, onLoginPasswordChange: (String) -> Unit, onLoginSubmit: () -> Unit, onOpenResetPassword: () -> Unit, onRequestResetCode: (String) -> Unit, onConfirmResetPassword: (String, String, String, String) -> Unit, onConnectClick: () -> Unit, onStopConnectionClick: () -> Unit, onStartAnalysisClick: () -> Unit, onFinishAnalysisClick: () -> Unit, onRetryCabinetClick: () -> Unit, onOpenPersonalCabinetClick: () -> Unit, onDeleteAccountConfirm: (String) -> Unit) {
    // Each AppScreen value shown here has its own branch, so a new screen value also needs a
    // branch here before it can display anything in the panel.
    when (state.currentScreen) {
        // The welcome screen only branches to registration or login, so it gets just those two
        // callbacks.
        AppScreen.WELCOME -> WelcomeContent(
            onRegisterClick = onOpenRegister,
            onLoginClick    = onOpenLogin,
        )

        // The registration fields map one to one from the register-prefixed parameters. statusText
        // is passed as the form's error text, so whatever status the state currently holds appears
        // under the form.
        AppScreen.REGISTER -> RegisterContent(
            name                     = registerName,
            phone                    = registerPhone,
            email                    = registerEmail,
            password                 = registerPassword,
            passwordConfirm          = registerPasswordConfirm,
            onNameChange             = onRegisterNameChange,
            onPhoneChange            = onRegisterPhoneChange,
            onEmailChange            = onRegisterEmailChange,
            onPasswordChange         = onRegisterPasswordChange,
            onPasswordConfirmChange  = onRegisterPasswordConfirmChange,
            consent                  = registerConsent,
            onConsentChange          = onRegisterConsentChange,
            onOpenPrivacyPolicy      = onOpenPrivacyPolicy,
            onSubmit                 = onRegisterSubmit,
            onBack                   = onBackToWelcome,
            errorText                = state.statusText,
        )

        // Back from login goes to the welcome screen, while onOpenReset moves on to the password
        // reset screen.
        AppScreen.LOGIN -> LoginContent(
            email          = loginEmail,
            password       = loginPassword,
            onEmailChange  = onLoginEmailChange,
            onPasswordChange = onLoginPasswordChange,
            onSubmit       = onLoginSubmit,
            onBack         = onBackToWelcome,
            onOpenReset    = onOpenResetPassword,
            errorText      = state.statusText,
        )

        // Here the back action is onOpenLogin, so leaving reset returns to login, and onBackToMain
        // goes to welcome. No field values are passed in: what the user enters reaches the caller
        // only through onRequestCode, which takes one string, and onConfirmReset, which takes
        // four.
        AppScreen.RESET_PASSWORD -> ResetPasswordContent(
            onBack           = onOpenLogin,
            onBackToMain     = onBackToWelcome,
            onRequestCode    = onRequestResetCode,
            onConfirmReset   = onConfirmResetPassword,
            statusText       = state.statusText,
        )

        // The connection screen gets the full state together with the connection, analysis,
        // cabinet and account-deletion callbacks. onFinishAnalysisClick is passed in under the
        // name onFinishEarly.
        AppScreen.CONNECTION -> ConnectionContent(
            state              = state,
            onConnectClick     = onConnectClick,
            onStopConnection   = onStopConnectionClick,
            onStartAnalysis    = onStartAnalysisClick,
            onFinishEarly      = onFinishAnalysisClick,
            onRetryCabinet     = onRetryCabinetClick,
            onOpenPersonalCabinet = onOpenPersonalCabinetClick,
            onConfirmDelete    = onDeleteAccountConfirm,
        )

        AppScreen.CABINET  -> { /* панель остаётся пустой */ }
        AppScreen.WEB_PAGE -> { /* панель остаётся пустой */ }
    }
}
