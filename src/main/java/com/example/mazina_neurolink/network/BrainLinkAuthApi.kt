/*
 * Builds the JSON body for each account call and sends it through BrainLinkApiClient.post with an
 * empty token, so none of these requests carries an Authorization header. deleteAccount sends the
 * e-mail and password in its body instead. Only login returns data, and saving it is up to the
 * caller; AuthSessionStore.saveSession takes the same four values.
 */
package com.example.mazina_neurolink.network

import org.json.JSONObject

/**
 * Учётная запись на сервере приложения: регистрация, вход, сброс пароля, удаление.
 * Callbacks run on the request's worker thread; a wrong e-mail or password comes back as the
 * server's "Неверная почта или пароль".
 */
object BrainLinkAuthApi {

    /**
     * Holds the login answer's fields unchanged.
     */
    data class LoginResult(val accessToken: String, val userId: String, val email: String, val name: String)

    fun register(
        accountName: String,
        phone: String,
        email: String,
        password: String,
        passwordConfirm: String,
        consentPersonalData: Boolean,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        /**
         * The password and its confirmation are both sent as typed, and nothing in this code
         * compares them.
         */
        val body = JSONObject()
            .put("name", accountName)
            .put("phone", phone)
            .put("email", email)
            .put("password", password)
            .put("passwordConfirm", passwordConfirm)
            .put("consentPersonalData", consentPersonalData)
        BrainLinkApiClient.post("/api/v1/auth/register", "", body, { onSuccess() }, onError)
    }

    fun login(
        emailOrPhone: String,
        password: String,
        onSuccess: (LoginResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        val body = JSONObject().put("login", emailOrPhone).put("password", password)
        // accessToken is required because getString throws without it, while userId, email and
        // name become "" when they are missing. The throw happens inside onSuccess, after post's
        // try block, so it does not reach onError.
        BrainLinkApiClient.post("/api/v1/auth/login", "", body, {
            onSuccess(
                LoginResult(
                    accessToken = it.getString("accessToken"),
                    userId = it.optString("userId"),
                    email = it.optString("email"),
                    name = it.optString("name"),
                ),
            )
        }, onError)
    }

    /** onSuccess gets the server's test-mode code, or "" when it sends the code by e-mail only. */
    fun requestPasswordResetCode(email: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        // optString returns "" when the answer has no devCode, which gives the empty result
        // described above.
        BrainLinkApiClient.post(
            "/api/v1/auth/password-reset/request", "", JSONObject().put("email", email),
            { onSuccess(it.optString("devCode")) }, onError,
        )
    }

    fun resetPassword(
        email: String,
        code: String,
        newPassword: String,
        newPasswordConfirm: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val body = JSONObject()
            .put("email", email)
            .put("code", code)
            .put("newPassword", newPassword)
            .put("newPasswordConfirm", newPasswordConfirm)
        BrainLinkApiClient.post("/api/v1/auth/password-reset/confirm", "", body, { onSuccess() }, onError)
    }

    /**
     * A refusal, such as a wrong password, reaches the caller only as the server's message text
     * through onError.
     */
    fun deleteAccount(email: String, password: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val body = JSONObject().put("email", email).put("password", password)
        BrainLinkApiClient.post("/api/v1/auth/delete-account", "", body, { onSuccess() }, onError)
    }
}
