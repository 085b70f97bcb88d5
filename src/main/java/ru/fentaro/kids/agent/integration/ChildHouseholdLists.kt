/*
 * Shows a child's household lists from a device API and lets the child add, rename or delete
 * entries. ChildHouseholdLists keeps every fetched row in one shared state and filters it by the
 * current tab. Two effects keep that state current: one listens to a push stream and bumps a
 * refresh counter, and the other refetches whenever the counter changes, and also every 8 seconds.
 * Adding happens in a bottom sheet. Each row edit goes through ChildPurchaseEditor, whose suspend
 * onSave callback writes to the server, patches the local rows and then bumps the counter so a
 * full refetch confirms the change.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compile-time switch for the tab selector card in ChildHouseholdLists. While it is false, only
 * the tab passed in by the caller is shown, and onTabChanged is never called from here.
 */
private const val SHOW_WISHES_TAB = false

/**
 * A full-width strip with one button of at least 48dp whose label is the tab's addLabel. It only
 * forwards the tap through onAdd and holds no state.
 */
@Composable
internal fun ChildHouseholdAddBar(
    tab: ChildHouseholdTab,
    onAdd: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ChildFeltColors.background)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Button(
            onClick = onAdd,
            modifier = Modifier.heightIn(min = 48.dp),
            contentPadding = PaddingValues(horizontal = 22.dp, vertical = 10.dp),
        ) { Text("+  ${tab.addLabel}", style = MaterialTheme.typography.titleMedium) }
    }
}

/**
 * The caller owns the tab and the adding flag. This composable owns the row cache, the error flags
 * and the add sheet's draft. The sheet opens while adding is true and reports closing through
 * onClose.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun ChildHouseholdLists(
    api: DeviceApiClient,
    credentials: DeviceCredentials,
    tab: ChildHouseholdTab,
    onTabChanged: (ChildHouseholdTab) -> Unit,
    adding: Boolean,
    onClose: () -> Unit,
) {
    // Holds rows of every kind, and null until the first fetch succeeds. It is not keyed on tab,
    // so switching tabs filters the cached list without waiting for a network round trip.
    val rows = remember { mutableStateOf<List<HouseholdRow>?>(null) }
    // State keyed on tab (editing, composerError, draft, clientItemId) is recreated on a tab
    // switch. An open editor, an unsent draft and any error text are therefore dropped.
    val editing = remember(tab) { mutableStateOf<HouseholdRow?>(null) }
    val loadError = remember { mutableStateOf(false) }
    val composerError = remember(tab) { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // A counter whose only purpose is to restart the fetch effect below. Any code that wants a
    // refetch increments it.
    val refresh = remember { mutableIntStateOf(0) }
    val draft = remember(tab) { mutableStateOf("") }
    // One id per draft text. A failed submit leaves it unchanged, so retrying the same text sends
    // the same id again. It is regenerated after a success and on every keystroke. submitHouseholdItem
    // receives the state holder itself rather than its current value.
    val clientItemId = remember(tab) { mutableStateOf(UUID.randomUUID().toString()) }
    val scope = rememberCoroutineScope()

    // Each emission from the update stream triggers a refetch. If the stream completes or throws
    // IOException, the loop waits 3 seconds and subscribes again. The effect restarts only when
    // the credentials change.
    LaunchedEffect(credentials) {
        while (true) {
            try {
                api.shoppingUpdates(credentials).collect { refresh.intValue += 1 }
            } catch (error: IOException) {
                // Connection dropped; reconnect after a pause.
            }
            delay(3000L)
        }
    }
    // Keyed on the counter, so each increment cancels this loop and starts a new one that fetches
    // at once. For example, a push at 5s restarts the loop: it fetches at 5s, then 13s, then 21s.
    // Cancellation is rethrown so the restart is not recorded as a load error.
    LaunchedEffect(credentials, refresh.intValue) {
        while (true) {
            try {
                // The fetch runs on the IO dispatcher. A failure sets loadError but keeps the last
                // good rows on screen.
                rows.value = withContext(Dispatchers.IO) { loadHouseholdList(api, credentials) }
                loadError.value = false
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                loadError.value = true
            }
            delay(8000L)
        }
    }

    // A null tabRows means nothing has loaded yet. visibleRows also hides rows already marked as
    // in the cart, so a tab can have rows and still show the empty-state card.
    val tabRows = rows.value?.filter { it.kind == tab.kind }
    val visibleRows = (tabRows ?: emptyList()).filterNot { it.inCart }
    if (SHOW_WISHES_TAB) {
        FeltCard(Modifier.fillMaxWidth()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ChildHouseholdTab.entries.forEach { item ->
                    Box(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(
                                if (tab == item) ChildFeltColors.background else ChildFeltColors.paper,
                            )
                            .selectable(
                                selected = tab == item,
                                role = Role.Tab,
                                onClick = { onTabChanged(item) },
                            )
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(item.label, color = ChildFeltColors.ink, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
    // Shown above whatever the when block renders. After a failed first load, this is the only
    // text shown, because the loading branch requires that there was no error.
    if (loadError.value) {
        Text("Список пока не обновился. Попробуем ещё раз.", color = ChildFeltColors.ink)
    }
    when {
        // The branches are checked in order. A null tabRows with an error falls through all of
        // them and renders no list.
        tabRows == null && !loadError.value -> Text("Загружаем список…", color = ChildFeltColors.ink)
        tabRows != null && visibleRows.isEmpty() -> FeltCard(Modifier.fillMaxWidth()) {
            Text(
                if (tab == ChildHouseholdTab.SHOPPING) "Пока ничего покупать не нужно" else "Здесь будут твои желания",
                color = ChildFeltColors.ink,
            )
        }
        tabRows != null -> ChildHouseholdRows(
            rows = visibleRows,
            onEdit = { editing.value = it },
        )
    }
    // onSave runs inside the editor's coroutine. If updateHouseholdItem throws, the lines after it are
    // skipped and the editor shows its own error. On success the row is patched locally before the
    // refetch. A null title removes the row through mapNotNull, and any other title replaces only
    // that row's title.
    editing.value?.let { selected ->
        ChildPurchaseEditor(
            row = selected,
            onClose = { editing.value = null },
            onSave = { title ->
                withContext(Dispatchers.IO) { updateHouseholdItem(api, credentials, selected, title) }
                // A null title means the row was deleted.
                rows.value = rows.value?.mapNotNull { row ->
                    if (row.id == selected.id) title?.let { row.copy(title = it) } else row
                }
                editing.value = null
                refresh.intValue += 1
            },
        )
    }
    // Everything below is composed only while adding is true. When the sheet closes, its
    // remembered state, including the added-titles log, leaves composition and is lost.
    if (!adding) return

    val addedTitles = remember(tab) { mutableStateOf(listOf<String>()) }
    val logScroll = rememberScrollState()
    val inputFocus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Opens the sheet fully expanded instead of stopping at a half-height state. While a submit is
    // in flight the sheet refuses to hide, so a swipe or a scrim tap leaves it open and the
    // request's result still has a screen to land on.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || !saving.value },
    )
    ModalBottomSheet(
        onDismissRequest = { if (!saving.value) onClose() },
        sheetState = sheetState,
        containerColor = ChildFeltColors.paper,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tab.prompt,
                    color = ChildFeltColors.ink,
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onClose, enabled = !saving.value) { Text("Готово") }
            }
            // Shared by the Send key and the button. Setting saving before launching blocks a
            // second submit from a double tap. On success the draft is cleared, a new id is
            // issued, the title goes to the front of the log, the log scrolls to the top and a
            // refetch is requested. On failure the draft and its id are kept for a retry. The
            // closing Unit gives the lambda the () -> Unit type that onClick expects.
            val sendTitle = {
                val submitted = draft.value.trim()
                if (!saving.value && submitted.isNotEmpty()) {
                    saving.value = true
                    composerError.value = ""
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) {
                                submitHouseholdItem(api, credentials, tab, submitted, clientItemId)
                            }
                            draft.value = ""
                            clientItemId.value = UUID.randomUUID().toString()
                            addedTitles.value = listOf(submitted) + addedTitles.value
                            logScroll.scrollTo(0)
                            refresh.intValue += 1
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            composerError.value =
                                "Не удалось подтвердить добавление. Попробуй ещё раз."
                        } finally {
                            saving.value = false
                        }
                    }
                }
                Unit
            }
            OutlinedTextField(
                value = draft.value,
                onValueChange = {
                    if (!saving.value) {
                        // The input is capped at 160 characters. Any edit counts as a new item, so
                        // it gets a fresh id and clears the error. Edits are ignored while saving
                        // so that the draft and the id stay matched to the request in flight.
                        draft.value = it.take(160)
                        clientItemId.value = UUID.randomUUID().toString()
                        composerError.value = ""
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(inputFocus),
                label = { Text("Название") },
                placeholder = { Text(tab.example) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { sendTitle() }),
                singleLine = true,
            )
            Button(
                onClick = sendTitle,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                enabled = !saving.value && draft.value.isNotBlank(),
            ) { Text(if (saving.value) "Сохраняем…" else "Добавить") }
            // The polite live region lets a screen reader announce the new count after each add.
            Text(
                "Добавлено · ${addedTitles.value.size}",
                color = ChildFeltColors.ink,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            // A fixed 96dp area that scrolls. Newest titles come first, so the scrollTo(0) after a
            // success brings the latest one into view.
            Column(
                Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .verticalScroll(logScroll),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (composerError.value.isNotBlank()) {
                    Text(composerError.value, color = MaterialTheme.colorScheme.error)
                }
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    addedTitles.value.forEach { title ->
                        Text(
                            title,
                            Modifier
                                .background(
                                    ChildFeltColors.background.copy(alpha = .25f),
                                    RoundedCornerShape(14.dp),
                                )
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = ChildFeltColors.ink,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
        // Keyed on Unit inside the sheet content, so it runs once each time the sheet opens. It
        // focuses the field and raises the keyboard.
        LaunchedEffect(Unit) {
            inputFocus.requestFocus()
            keyboardController?.show()
        }
    }
}

/**
 * All rows go in one card, with a divider before every row except the first. The edit button
 * appears only for rows whose canEdit is set, and the author avatar is drawn dimmed.
 */
@Composable
private fun ChildHouseholdRows(
    rows: List<HouseholdRow>,
    onEdit: (HouseholdRow) -> Unit,
) {
    FeltCard(Modifier.fillMaxWidth()) {
        Column {
            rows.forEachIndexed { index, row ->
                if (index > 0) HorizontalDivider(color = ChildFeltColors.stitch.copy(alpha = .35f))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(row.title, color = ChildFeltColors.ink, style = MaterialTheme.typography.titleMedium)
                        if (row.detail.isNotBlank()) {
                            Text(row.detail, color = ChildFeltColors.softInk)
                        }
                    }
                    if (row.canEdit) {
                        IconButton(
                            onClick = { onEdit(row) },
                            modifier = Modifier.semantics {
                                // Each edit button gets a distinct spoken label that includes the
                                // row title, because the visible pencil glyph alone would sound
                                // the same for every row.
                                contentDescription = "Изменить покупку · ${row.title}"
                            },
                        ) { Text("✏️") }
                    }
                    Box(Modifier.alpha(.55f)) { ChildAvatar(row.author, 30.dp) }
                }
            }
        }
    }
}

/**
 * One dialog with two modes. The edit mode has a title field, and the delete mode asks for
 * confirmation. All state is keyed on row.id, so opening a different row starts fresh. The parent
 * closes the dialog by clearing editing after a successful onSave.
 */
@Composable
private fun ChildPurchaseEditor(
    row: HouseholdRow,
    onClose: () -> Unit,
    onSave: suspend (String?) -> Unit,
) {
    val title = remember(row.id) { mutableStateOf(row.title) }
    val confirmDelete = remember(row.id) { mutableStateOf(false) }
    val saving = remember(row.id) { mutableStateOf(false) }
    val errorText = remember(row.id) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!saving.value) onClose() },
        title = {
            Text(if (confirmDelete.value) "Удалить покупку?" else "Изменить покупку")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (confirmDelete.value) {
                    Text(row.title)
                } else {
                    OutlinedTextField(
                        value = title.value,
                        onValueChange = { title.value = it.take(160) },
                        readOnly = saving.value,
                        label = { Text("Название") },
                        singleLine = true,
                    )
                }
                if (errorText.value.isNotBlank()) {
                    Text(errorText.value, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving.value && (confirmDelete.value || title.value.isNotBlank()),
                onClick = {
                    saving.value = true
                    errorText.value = ""
                    scope.launch {
                        // confirmDelete is read when the coroutine runs. In delete mode onSave
                        // receives null, and otherwise it receives the trimmed title. Cancellation
                        // is rethrown, and any other failure becomes mode-specific error text
                        // while the dialog stays open.
                        runCatching { onSave(if (confirmDelete.value) null else title.value.trim()) }
                            .onFailure { error ->
                                if (error is CancellationException) throw error
                                errorText.value = if (confirmDelete.value) {
                                    "Не удалось удалить покупку. Попробуй ещё раз."
                                } else {
                                    "Не удалось сохранить изменение. Попробуй ещё раз."
                                }
                            }
                        // Runs after both success and failure, so a failed attempt can be retried.
                        // After a success, the parent will already have cleared editing.
                        saving.value = false
                    }
                },
            ) {
                Text(
                    if (confirmDelete.value) "Удалить покупку" else "Сохранить",
                    color = if (confirmDelete.value) MaterialTheme.colorScheme.error else ChildFeltColors.ink,
                )
            }
        },
        dismissButton = {
            TextButton(
                enabled = !saving.value,
                onClick = {
                    if (confirmDelete.value) {
                        // Cancel in delete mode returns to the edit form without closing. Cancel
                        // in edit mode closes the dialog.
                        confirmDelete.value = false
                        errorText.value = ""
                    } else {
                        onClose()
                    }
                },
            ) { Text("Отмена") }
            if (!confirmDelete.value) {
                // Only switches the dialog into confirmation mode. Nothing is deleted until the
                // confirm button is pressed there.
                TextButton(
                    enabled = !saving.value,
                    onClick = {
                        confirmDelete.value = true
                        errorText.value = ""
                    },
                ) { Text("Удалить") }
            }
        },
    )
}
