/*
 * Builds the child-facing panel for asking adults for help, plus the texts shown for request
 * outcomes and send failures. childRequestOptions turns family settings into the enabled request
 * kinds, and canReplaceChildRequest decides whether an open request is old enough to be sent
 * again. ChildAssistancePanel combines both into a summary card and a bottom sheet: the child
 * picks one card, may add a comment, and submits through onSubmit. Sheet visibility, the selected
 * kind and the comment are remembered state, cleared only after a send. The two message functions
 * turn request records and thrown errors into child-readable text.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.time.Instant

/**
 * Returns the request kinds in a fixed order: STARS, TASK, TIME, OTHER. Each kind keeps its own
 * flag as enabled. The filter drops every option when the master settings.enabled switch is off,
 * so the result is then empty even if individual flags are on.
 */
internal fun childRequestOptions(settings: DeviceChildRequestSettings): List<ChildRequestOption> {
    return listOf(
        ChildRequestOption("STARS", "★", "Звёзды", settings.starsEnabled),
        ChildRequestOption("TASK", "✓", "Новое дело", settings.tasksEnabled),
        ChildRequestOption("TIME", "◷", "Ещё время", settings.timeEnabled),
        ChildRequestOption("OTHER", "💬", "Другая помощь", settings.otherEnabled)
    ).filter { settings.enabled && it.enabled }
}

/**
 * Ten minutes, that is 600,000 ms.
 */
private const val CHILD_REQUEST_REPLACEMENT_COOLDOWN_MILLIS = 10 * 60_000L

/**
 * An open request may be re-sent only after the cooldown has passed since its creation. With
 * createdAt 12:00:00Z, a now of 12:09:59Z gives false and 12:10:00Z gives true, because the
 * comparison is inclusive.
 */
internal fun canReplaceChildRequest(
    request: DeviceChildAssistanceRequest,
    nowEpochMillis: Long = System.currentTimeMillis()
): Boolean {
    // Any status other than OPEN, such as FULFILLED or DECLINED, is never replaceable.
    if (request.status != "OPEN") return false
    // createdAt must be an ISO-8601 instant. An unparsable value is treated as not replaceable
    // rather than throwing.
    val createdAtMillis = runCatching {
        Instant.parse(request.createdAt).toEpochMilli()
    }.getOrNull() ?: return false
    return createdAtMillis <= nowEpochMillis - CHILD_REQUEST_REPLACEMENT_COOLDOWN_MILLIS
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChildAssistancePanel(
    snapshot: DeviceChildRequestsSnapshot?,
    loading: Boolean,
    compact: Boolean = false,
    onSubmit: (String, String?) -> Unit
) {
    // With no snapshot, nothing is drawn and no state below is created.
    val settings = snapshot?.settings ?: return
    val options = childRequestOptions(settings)
    // Only open requests count toward the summary text, the per-kind limits and the four-request
    // check that enables the button.
    val openRequests = snapshot.requests.filter { it.status == "OPEN" }
    val replaceableRequestKinds = openRequests.filter { request ->
        canReplaceChildRequest(request)
    }.map { request -> request.kind }.toSet()
    // A kind is offered when no open request of that kind exists, or when its open request is past
    // the cooldown. Example: STARS opened 3 minutes ago is hidden, while TIME opened 15 minutes
    // ago stays available and is sent as an update.
    val availableOptions = options.filter { option ->
        openRequests.none { request -> request.kind == option.kind } ||
            option.kind in replaceableRequestKinds
    }
    var sheetOpen by remember { mutableStateOf(false) }
    var selectedKind by remember { mutableStateOf<String?>(null) }
    var comment by remember { mutableStateOf("") }
    // Derived from availableOptions, so a selection whose kind has just become unavailable reads
    // as null here even before the effect below clears it.
    val selectedOption = availableOptions.firstOrNull { it.kind == selectedKind }

    // Сбрасываем выбор, если выбранная просьба стала недоступна.
    LaunchedEffect(availableOptions.map { it.kind }) {
        if (selectedKind != null && selectedOption == null) selectedKind = null
    }
    // A disabled family setting shows a notice in full mode. Compact mode draws nothing at all.
    if (!settings.enabled || options.isEmpty()) {
        if (!compact) {
            Text(
                "Сейчас просьбы взрослым выключены в настройках семьи.",
                color = Color.White.copy(alpha = 0.78f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        return
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF4C7))
    ) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(48.dp).background(Color(0xFFFFD85A), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("🙋", style = MaterialTheme.typography.headlineSmall)
                    }
                    Column {
                        Text("Нужна помощь?", color = Color(0xFF4B3D12), fontWeight = FontWeight.Black)
                        // The subtitle switches from the invitation to a count of requests still
                        // open.
                        Text(if (openRequests.isEmpty()) "Расскажи взрослым одним нажатием" else "Уже отправлено: ${openRequests.size}. Взрослые увидят", color = Color(0xFF6D5B22))
                    }
                }
            }
            // Opening the sheet is blocked while loading. It is also blocked once four or more
            // requests are open, unless at least one of them is replaceable.
            val canOpenSheet = !loading && (openRequests.size < 4 || replaceableRequestKinds.isNotEmpty())
            Button(onClick = { sheetOpen = true }, modifier = Modifier.fillMaxWidth(), enabled = canOpenSheet) {
                Text(if (openRequests.isEmpty()) "Попросить взрослых  →" else "Ещё одна просьба  →")
            }
        }
    }

    if (sheetOpen) {
        // skipPartiallyExpanded makes the sheet open straight to its full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { sheetOpen = false },
            sheetState = sheetState,
            containerColor = Color(0xFFFFFBF0)
        ) {
            // Внешний контейнер занимает 92% высоты и поддерживает IME,
            // внутренняя колонка с weight(1f) + verticalScroll прокручивается,
            // кнопки действия всегда прикреплены к низу листа.
            Column(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.92f).imePadding(),
                verticalArrangement = Arrangement.Top
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(54.dp).background(Color(0xFFFFE49A), CircleShape), contentAlignment = Alignment.Center) {
                            Text("🙋", style = MaterialTheme.typography.headlineMedium)
                        }
                        Column {
                            Text("Что тебе нужно?", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
                            Text("Выбери карточку — взрослые сразу увидят")
                        }
                    }
                    // Сетка 2×N из карточек просьб.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Options are laid out two per row. Three options give rows [a, b] and
                        // [c].
                        availableOptions.chunked(2).forEach { rowOptions ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                rowOptions.forEach { option ->
                                    ChildRequestChoice(
                                        option = option,
                                        selected = selectedKind == option.kind,
                                        onClick = { selectedKind = option.kind },
                                        modifier = Modifier.weight(1f)
                                    )
                                }
                                // The weighted spacer keeps a lone card at half width instead of
                                // stretching it across the row.
                                if (rowOptions.size == 1) Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                    // Текст с текущим выбором; цвет зависит от состояния.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = if (selectedOption != null) Color(0xFFE9E4FF) else Color(0xFFF1EEE5)
                    ) {
                        Text(
                            text = if (selectedOption != null) {
                                "✓ Выбрано: ${selectedOption.emoji} ${selectedOption.title}"
                            } else {
                                "Сначала выбери одну из карточек"
                            },
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            color = if (selectedOption != null) Color(0xFF5142B8) else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The comment field appears only after a card is chosen.
                    if (selectedOption != null) {
                        // onValueChange rejects any edit that would exceed 240 characters, so an
                        // over-long paste is dropped entirely rather than truncated.
                        OutlinedTextField(
                            value = comment,
                            onValueChange = { if (it.length <= 240) comment = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Комментарий") },
                            placeholder = { Text("Можно добавить пару слов") },
                            supportingText = { Text("${comment.length}/240") },
                            maxLines = 3,
                            minLines = 1
                        )
                    }
                }
                // Кнопки всегда под прокручиваемой областью. При открытой клавиатуре
                // ModalBottomSheet сдвигается через imePadding у внешней колонки.
                Column(
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Sending needs both a current selection and no load in progress.
                    val sendEnabled = !loading && selectedOption != null
                    Button(
                        onClick = {
                            selectedOption?.let { option ->
                                onSubmit(option.kind, comment.trim().takeIf { it.isNotBlank() })
                                // After a send, the sheet closes and the choice and comment reset.
                                // Dismissing or cancelling closes the sheet only, keeping the
                                // choice and draft for the next opening.
                                sheetOpen = false
                                selectedKind = null
                                comment = ""
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = sendEnabled
                    ) {
                        // Сам текст кнопки — второй способ убедиться, что выбор применился.
                        Text(
                            text = selectedOption?.let {
                                // A replaceable kind already has an open request, so the label
                                // says the send updates it. The same onSubmit call is used either
                                // way.
                                if (replaceableRequestKinds.contains(it.kind)) {
                                    "Обновить: ${it.title}"
                                } else {
                                    "Отправить: ${it.title}"
                                }
                            } ?: "Сначала выберите просьбу"
                        )
                    }
                    // Cancel only hides the sheet, like dismissing it by swipe or tapping outside.
                    OutlinedButton(onClick = { sheetOpen = false }, modifier = Modifier.fillMaxWidth()) {
                        Text("Отмена")
                    }
                }
            }
        }
    }
}

@Composable
private fun ChildRequestChoice(
    option: ChildRequestOption,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each known kind gets its own accent colour. OTHER and any unknown kind share the fallback
    // colour.
    val accent = when (option.kind) {
        "STARS" -> Color(0xFFFFE28A)
        "TASK" -> Color(0xFFBFEFD2)
        "TIME" -> Color(0xFFD7D0FF)
        else -> Color(0xFFCDEBFF)
    }
    // Selection is shown several ways at once: border colour here, plus width, background opacity,
    // shadow and label text below.
    val borderColor = if (selected) Color(0xFF5142B8) else Color(0x22000000)
    val shape = RoundedCornerShape(20.dp)
    // Выбранная карточка выделяется толстой рамкой, полным фоном и тенью.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = accent.copy(alpha = if (selected) 1f else 0.58f),
        border = BorderStroke(
            width = if (selected) 3.dp else 1.dp,
            color = borderColor
        ),
        shadowElevation = if (selected) 8.dp else 0.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(option.emoji, style = MaterialTheme.typography.headlineMedium)
            Text(option.title, color = Color(0xFF302B22), fontWeight = FontWeight.Black)
            Text(
                if (selected) "Выбрано ✓" else "Нажми, чтобы выбрать",
                color = if (selected) Color(0xFF5142B8) else Color(0xFF6F675B),
                fontWeight = if (selected) FontWeight.Black else FontWeight.Medium,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Builds the outcome text for a resolved request. It returns null for open requests, and for
 * fulfilled ones whose responseKind is not one of the four handled. The adult's name falls back to
 * a generic word when resolvedByName is null.
 */
internal fun childRequestResultMessage(item: DeviceChildAssistanceRequest): String? {
    val who = item.resolvedByName ?: "Взрослый"
    return when {
        item.status == "FULFILLED" && item.responseKind == "GRANT_STARS" ->
            "$who добавил ${item.responseAmount} ${starWord(item.responseAmount ?: 0)}"
        item.status == "FULFILLED" && item.responseKind == "GRANT_TIME" ->
            "$who добавил ${item.responseAmount} минут"
        item.status == "FULFILLED" && item.responseKind == "TASK_CREATED" ->
            "$who добавил новое дело"
        // When no application name is present, a generic word for the application is used instead.
        item.status == "FULFILLED" && item.responseKind == "ALLOW_APPLICATION" ->
            "$who: доступ к «${item.targetApplicationName ?: "приложению"}» разрешён"
        // A declined request shows the adult's own detail text when present, otherwise a standard
        // explanation.
        item.status == "DECLINED" ->
            item.responseDetail ?: "Взрослый увидел просьбу, но сейчас не может её выполнить"
        else -> null
    }
}

/**
 * Checks run in order. Network IOExceptions come first, then DeviceApiException error codes
 * matched exactly. Any other exception, or an unmatched code, gets the generic retry message.
 */
internal fun childRequestSubmissionErrorMessage(error: Throwable): String = when {
    error is IOException ->
        "Нет связи. Просьба не отправлена — попробуй ещё раз позже."
    error is DeviceApiException && error.errorCode == "child_request_cooldown" ->
        "Такую просьбу пока рано отправлять снова. Попробуй немного позже."
    error is DeviceApiException && error.errorCode == "child_request_disabled" ->
        "Эта просьба сейчас отключена в семейных настройках."
    error is DeviceApiException && error.errorCode == "too_many_child_requests" ->
        "Сначала дождись ответа на одну из предыдущих просьб."
    error is DeviceApiException && error.errorCode == "too_many_application_requests" ->
        "Сначала дождись ответа на просьбы по другим приложениям."
    error is DeviceApiException && error.errorCode == "application_already_allowed" ->
        "Это приложение уже разрешено. Попробуй открыть его снова."
    // An invalid device token is reported as a broken family link to be restored with an adult,
    // not as a retry case.
    error is DeviceApiException && error.errorCode == "invalid_device_token" ->
        "Связь с семьёй нужно восстановить вместе со взрослым."
    else -> "Не получилось отправить просьбу. Попробуй ещё раз позже."
}
