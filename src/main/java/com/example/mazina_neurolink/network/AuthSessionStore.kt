/*
 * Keeps one signed-in session in a private preferences file: saveSession writes all four values in
 * a single edit, each getter reads its value back, with an empty string when the key is missing,
 * and clear removes every key at once.
 */
package com.example.mazina_neurolink.network

import android.content.Context

/** Сохранённый вход: токен и данные пользователя в SharedPreferences, чтобы вход пережил перезапуск. */
class AuthSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("brainlink_auth", Context.MODE_PRIVATE)

    val accessToken: String get() = prefs.getString("access_token", "").orEmpty()
    val userId: String get() = prefs.getString("user_id", "").orEmpty()
    val email: String get() = prefs.getString("email", "").orEmpty()
    val name: String get() = prefs.getString("name", "").orEmpty()
    /**
     * Only the token decides the logged-in state, so a saved session whose token is blank counts
     * as logged out even when the user fields are filled.
     */
    val isLoggedIn: Boolean get() = accessToken.isNotBlank()

    fun saveSession(accessToken: String, userId: String, email: String, name: String) {
        prefs.edit()
            .putString("access_token", accessToken)
            .putString("user_id", userId)
            .putString("email", email)
            .putString("name", name)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
