/*
 * Wraps the activity's content in a Material 3 Surface, building a new MainActivityContent each
 * time invoke composes.
 */
package com.example.mazina_neurolink

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

class MainActivitySurfaceContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        Surface { MainActivityContent(activity).Content() }
    }
}
