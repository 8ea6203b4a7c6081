package com.example.mazina_neurolink.debug

import com.example.mazina_neurolink.BuildConfig

/** Скрытый (инженерный) режим: дополнительные показания на экране подключения. */
class HiddenModeHelper {
    fun isEnabled(): Boolean = BuildConfig.HIDDEN_MODE_ENABLED
}
