/*
 * Supplies the header bar's two dropdown menu items. The about item first dismisses the menu and
 * then sets the shared aboutOpenState flag so the caller can show its about content. The logout
 * item passes straight to onLogoutClick without calling onDismissMenu.
 */
package com.example.mazina_neurolink.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.HeaderBarDropdownMenuContent(onDismissMenu: () -> Unit, onLogoutClick: () -> Unit, aboutOpenState: MutableState<Boolean>) {
    DropdownMenuItem(
        text    = { Text("О приложении") },
        onClick = { onDismissMenu(); aboutOpenState.value = true },
    )
    DropdownMenuItem(
        text    = { Text("Выйти") },
        onClick = onLogoutClick,
    )
}
