/*
 * Renders the bold label for the delete-account dialog's confirm button. It uses the Danger color
 * once the shared password state holds non-blank text, and TextSecondary while it is blank or only
 * whitespace.
 */
package com.example.mazina_neurolink.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.DeleteAccountDialogTextButtonLabel(passwordState: MutableState<String>) {
    Text(
        text = "Удалить навсегда",
        color  = if (passwordState.value.isNotBlank()) Danger else TextSecondary,
        fontWeight = FontWeight.Bold,
    )
}
