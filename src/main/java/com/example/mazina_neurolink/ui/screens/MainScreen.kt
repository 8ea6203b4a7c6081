package com.example.mazina_neurolink.ui.screens

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Cere focus-ul de 12 ori, la fiecare 200ms, cat timp elementul
 * nu a primit inca focus-ul niciodata.
 */
fun Modifier.tvAutoFocus(): Modifier = composed {
    val requester = remember { FocusRequester() }
    val hasEverFocused = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        repeat(12) { // retry the focus request a few times
            // Twelve 200 ms ticks allow about 2.4 seconds of attempts.
            delay(200)
            if (!hasEverFocused.value) {
                try {
                    // Throws if the requester is not yet attached; the error is ignored and the
                    // next tick retries.
                    requester.requestFocus()
                } catch (_: Throwable) {
                }
            }
        }
    }

    this
        .onFocusChanged { state ->
            if (state.hasFocus) {
                // Never reset, so losing focus later triggers no further requests.
                hasEverFocused.value = true
            }
        }
        .focusRequester(requester)
}
