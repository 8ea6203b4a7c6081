/*
 * Enumerates the screens the app can show, from WELCOME through WEB_PAGE.
 */
package com.example.mazina_neurolink.data.model

enum class AppScreen { WELCOME, LOGIN, REGISTER, RESET_PASSWORD, CONNECTION, CABINET, WEB_PAGE }
