/*
 * Two Material 3 alert dialogs for update prompts: one for a new app version and one for an
 * outdated WebView system component. Neither keeps state beyond a remembered FocusRequester; the
 * caller passes every value and receives every action through the callbacks. UpdateDialog moves
 * between an idle state, a downloading state (non-null progress) and an error state, each with its
 * own text and buttons. WebViewUpdateDialog picks between the Google Play update path and a
 * continue-only path. Each dialog starts a coroutine that keeps trying to put focus on its main
 * button for a short time after it appears.
 */
package com.example.mazina_neurolink.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Диалог обновления.
 * [selfInstall]=true → показываем подсказку, что обновление скачается само
 * и останется подтвердить установку. [progress] — процент
 * загрузки (null = не качаем). При скачивании кнопка неактивна и показывается
 * полоса прогресса, при ошибке — показывает причину и кнопку повтора.
 */
@Composable
fun UpdateDialog(
    versionName: String,
    notes: String,
    isRequired: Boolean,
    selfInstall: Boolean,
    progress: Int?,
    error: String,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    // Несколько раз ставим фокус на кнопку обновления.
    val mainButton = remember { FocusRequester() }
    // Any non-null value counts as downloading, including 0, so the caller must pass null to leave
    // the download state.
    val downloading = progress != null
    // Обязательное обновление и идущее скачивание отклонить нельзя.
    val dismissable = !isRequired && !downloading

    // Keyed on downloading, so the effect restarts when a download starts or stops. On start, the
    // previous loop is cancelled and the new run returns at once, so focus is never requested for
    // the disabled button. When progress returns to null, for example after an error, the five
    // retries over about 750 ms run again.
    LaunchedEffect(downloading) {
        if (downloading) return@LaunchedEffect
        repeat(5) {
            delay(150)
            // requestFocus throws if the requester is not yet attached to a composed node;
            // runCatching drops that failure and the next iteration tries again.
            runCatching { mainButton.requestFocus() }
        }
    }

    // Back press and outside taps are already blocked through DialogProperties, and this check
    // also keeps onLater from firing for a required update or during a download.
    AlertDialog(
        onDismissRequest = { if (dismissable) onLater() },
        title = {
            Text(
                text = "Доступна новая версия",
                color = Color(0xFF172033),
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Only isRequired selects this sentence; the dismiss rules below also depend on
                // whether a download is running.
                Text(
                    text = if (isRequired) {
                        "Чтобы продолжить работу, обновите приложение до версии $versionName."
                    } else {
                        "Вышла версия $versionName. Рекомендуем обновиться."
                    },
                    color = Color(0xFF172033),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Notes that are empty or only whitespace hide the whole section, heading
                // included.
                if (notes.isNotBlank()) {
                    Text(
                        text = "Что нового:\n$notes",
                        color = Color(0xFF64748B),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The indicator takes a fraction, so a progress of 45 is drawn as 45 / 100f = 0.45
                // of the width.
                if (progress != null) {
                    Text(
                        text = "Загружаем обновление: $progress%",
                        color = Color(0xFF172033),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF7968FF),
                    )
                } else if (selfInstall) {
                    // The self-install hint shows only when no download is running, because the
                    // progress branch takes precedence in this if/else.
                    Text(
                        text = "Обновление скачается само, останется подтвердить установку. Если система спросит разрешение на установку, разрешите его.",
                        color = Color(0xFF64748B),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Checked separately from progress, so a non-blank error appears together with the
                // progress bar if the caller passes both.
                if (error.isNotBlank()) {
                    Text(
                        text = error,
                        color = Color(0xFFC0392B),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onUpdate,
                modifier = Modifier.focusRequester(mainButton),
                enabled = !downloading,
            ) {
                Text(
                    text = when {
                        // Both labels call the same onUpdate, so a retry is just another update
                        // request from the caller.
                        error.isNotBlank() -> "Повторить"
                        else -> "Обновить"
                    },
                    color = if (downloading) Color(0xFF94A3B8) else Color(0xFF7968FF),
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = if (dismissable) {
            {
                // Present only when dismissable; the null slot removes the button, so a required
                // update offers no way out but updating.
                TextButton(onClick = onLater) {
                    Text("Позже", color = Color(0xFF64748B))
                }
            }
        } else null,
        containerColor = Color.White,
        properties = DialogProperties(
            dismissOnBackPress = dismissable,
            dismissOnClickOutside = dismissable,
        ),
    )
}

/**
 * Диалог устаревшего системного компонента *Android System WebView*.
 * Показывает текущую версию и последствия; без Google Play ([noPlayStore])
 * остаётся только продолжить работу в приложении.
 */
@Composable
fun WebViewUpdateDialog(
    versionLabel: String,
    noPlayStore: Boolean,
    onUpdate: () -> Unit,
    onContinue: () -> Unit,
) {
    // Unlike UpdateDialog, the focus loop here is keyed on noPlayStore, because that flag swaps
    // which button holds the requester. A change of the flag restarts the retries for the newly
    // composed button.
    val mainButton = remember { FocusRequester() }
    // Несколько раз ставим фокус на главную кнопку.
    LaunchedEffect(noPlayStore) {
        repeat(5) {
            delay(150)
            runCatching { mainButton.requestFocus() }
        }
    }
    // No DialogProperties are set, so the defaults apply. Back press and outside taps are allowed
    // and act the same as choosing to continue.
    AlertDialog(
        onDismissRequest = onContinue,
        title = {
            Text(
                text = if (noPlayStore) {
                    "К сожалению, устройство устарело"
                } else {
                    "Нужно обновить компонент для показа страниц"
                },
                color = Color(0xFF172033),
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The explanation of what the module is used for appears only when an update
                // through Google Play is possible.
                if (!noPlayStore) {
                    Text(
                        text = "На этом устройстве устаревший модуль «Android System WebView» " +
                            "(версия: $versionLabel). Через него приложение показывает занятия, " +
                            "практики и личный кабинет — со старой версией они могут " +
                            "отображаться неправильно.",
                        color = Color(0xFF172033),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The same slot holds either the main warning (noPlayStore, normal size, dark) or
                // a short gray hint on how to update through Google Play.
                Text(
                    text = if (noPlayStore) {
                        "Модуль показа страниц на нём старый (версия: $versionLabel), а " +
                            "обновить его на этом устройстве нельзя. Поэтому приложение может " +
                            "работать некорректно: занятия и практики будут отображаться с " +
                            "ошибками. Для занятий подойдёт телевизор или приставка с Android TV / " +
                            "Google TV либо смартфон."
                    } else {
                        "Нажмите «Обновить» — откроется Google Play, там нажмите " +
                            "«Обновить» и вернитесь в приложение."
                    },
                    color = if (noPlayStore) Color(0xFF172033) else Color(0xFF64748B),
                    style = if (noPlayStore) {
                        MaterialTheme.typography.bodyMedium
                    } else {
                        MaterialTheme.typography.bodySmall
                    },
                )
            }
        },
        confirmButton = {
            // На устройстве без Google Play кнопка одна и ведёт дальше в приложение.
            if (noPlayStore) {
                // Only one of the two confirm buttons is composed at a time, so the shared
                // FocusRequester always has exactly one target.
                TextButton(onClick = onContinue, modifier = Modifier.focusRequester(mainButton)) {
                    Text("Продолжить в приложении", color = Color(0xFF7968FF), fontWeight = FontWeight.Bold)
                }
            } else {
                TextButton(onClick = onUpdate, modifier = Modifier.focusRequester(mainButton)) {
                    Text("Обновить", color = Color(0xFF7968FF), fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = if (!noPlayStore) {
            {
                // Shown only when Google Play is available; without it, the confirm button already
                // continues and a second button would duplicate it.
                TextButton(onClick = onContinue) {
                    Text("Продолжить в приложении (может работать неправильно)", color = Color(0xFF64748B))
                }
            }
        } else null,
        containerColor = Color.White,
    )
}
