/*
 * The family invitation that a link /invite… opens in the shell: the server's terms and privacy
 * documents, acceptance with the terms chosen as the agreement, the adult session saved for this
 * server, and, where the server says a profile is needed, the invited adult's name and avatar sent
 * to it. It ends once through onFinished: accepted (signed in) or put off.
 */
package ru.fentaro.kids.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.FamilyInvitationAcceptance
import ru.fentaro.kids.agent.integration.InvitationLegalDocuments
import ru.fentaro.kids.agent.persistence.AdultSessionStore

/** The avatars an invited adult chooses from, two to a row. */
private val invitationAvatarOptions = listOf(
    InvitationAvatarOption(key = "owl", label = "Сова", mark = "🦉"),
    InvitationAvatarOption(key = "fox", label = "Лиса", mark = "🦊"),
    InvitationAvatarOption(key = "bear", label = "Медведь", mark = "🐻"),
    InvitationAvatarOption(key = "cat", label = "Кошка", mark = "🐱"),
    InvitationAvatarOption(key = "panda", label = "Панда", mark = "🐼"),
    InvitationAvatarOption(key = "hedgehog", label = "Ёж", mark = "🦔"),
)

/** The avatar's circle is the mint a chosen avatar shows in. */
private const val INVITED_AVATAR_COLOR = "#DDF2E6"

/**
 * Walks an invited adult through two steps on one screen. A keyed effect loads the legal
 * documents, and ticking the terms stores their id, which enables acceptance. Accepting sends the
 * token and that id to the server on the IO dispatcher, then saves the returned session for this
 * server; a failure at either point shows as the error. If the acceptance needs a profile, the
 * same card switches to a name field and the avatar grid, and sending them ends with
 * onFinished(true). Otherwise acceptance ends at once, and putting off reports onFinished(false).
 */
@Composable
internal fun FamilyInvitationScreen(invitationToken: String, onFinished: (accepted: Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recomposition reuses one client, one server address and one session store for
    // every request this screen makes.
    val api = remember { DeviceApiClient() }
    val serverUrl = remember { AppRuntimeConfig.serverUrl() }
    val sessionStore = remember { AdultSessionStore(context) }
    // Plain remember, not saveable: a recreated screen starts with no documents and loads them
    // again through the effect below.
    val documents = remember { mutableStateOf<InvitationLegalDocuments?>(null) }
    // Holds the id of the terms the adult agreed to, or null while unticked; it survives
    // recreation and is handed to acceptInvitation as the state itself.
    val invitationAgreementId = rememberSaveable { mutableStateOf<String?>(null) }
    // Non-null only after an acceptance that needs a profile; it switches the card, the avatar
    // list and the main button into the profile step.
    val pendingInvitationProfile = remember { mutableStateOf<FamilyInvitationAcceptance?>(null) }
    val displayName = rememberSaveable { mutableStateOf("") }
    // Starts on the first option, "owl", so a profile can be sent without touching the grid.
    val avatarKey = rememberSaveable { mutableStateOf(invitationAvatarOptions.first().key) }
    // True while a request runs; it disables the inputs and swaps the button label for a spinner.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Only a key: each increment restarts the load effect.
    val loadVersion = remember { mutableStateOf(0) }

    // Runs on first composition and again for each retry; a change of key cancels a load still in
    // flight.
    LaunchedEffect(loadVersion.value) {
        // Cleared first so that, while documents are still null, the card shows the loading text
        // instead of the old error.
        error.value = null
        // On failure the previous documents stay as they were, and the message, or the fallback
        // text when it has none, becomes the error.
        withContext(Dispatchers.IO) { runCatching { loadInvitationDocuments(api, serverUrl) } }
            .onSuccess { documents.value = it }
            .onFailure { failure -> error.value = failure.message ?: "Не удалось загрузить документы" }
    }

    // Sets loading before launching, so the button is disabled at once and a second tap cannot
    // start a second acceptance.
    val accept = {
        loading.value = true
        error.value = null
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val accepted = acceptInvitation(api, serverUrl, invitationToken, invitationAgreementId)
                    // check throws when saving returns false, so an invitation the server accepted
                    // still fails here with this message, and neither the profile step nor
                    // onFinished follows.
                    check(saveAcceptedSession(sessionStore, serverUrl, accepted)) { "Не удалось сохранить вход на этом телефоне" }
                    accepted
                }
            }
            // Reset on both outcomes before branching, so the button comes back after an error
            // too.
            loading.value = false
            result.onSuccess { accepted ->
                if (accepted.needsProfile) pendingInvitationProfile.value = accepted else onFinished(true)
            }.onFailure { failure ->
                error.value = failure.message ?: "Не удалось принять приглашение"
            }
        }
    }

    // Does nothing without a pending acceptance; the button only calls it in the profile step,
    // where one exists.
    val sendProfile = {
        val accepted = pendingInvitationProfile.value
        if (accepted != null) {
            loading.value = true
            error.value = null
            scope.launch {
                // Authenticates with the tokens from the acceptance and reports any failure
                // through the shared error state.
                saveInvitedAdultProfile(
                    pendingInvitationProfile,
                    api,
                    serverUrl,
                    accepted.tokens,
                    displayName.value,
                    avatarKey.value,
                    INVITED_AVATAR_COLOR,
                    error,
                )
                loading.value = false
                // The pending invitation is cleared only when the server took the profile.
                if (pendingInvitationProfile.value == null) onFinished(true)
            }
        }
    }

    // Pairs the six avatars into three rows of two; a seventh would make a fourth row holding one.
    val avatarRows = invitationAvatarOptions.chunked(2)
    val avatarRow = InvitationAvatarRow(avatarRows, avatarKey)
    ShellBackground {
        // weight(1f) gives the list only the height left over, so the action column below keeps
        // its place.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                ShellPaperCard {
                    // The same card holds the documents step and, once a profile is pending, the
                    // name field.
                    if (pendingInvitationProfile.value == null) {
                        InvitationDocuments(documents.value, invitationAgreementId, loading.value)
                    } else {
                        AdultEntryTitle("Расскажите о себе")
                        OutlinedTextField(
                            value = displayName.value,
                            onValueChange = { displayName.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !loading.value,
                            label = nameFieldLabel,
                            singleLine = true,
                        )
                    }
                    error.value?.let { message ->
                        Text(message, color = ShellError, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Three cases: no documents and no error shows the loading text; no documents
                    // after an error offers a retry; once documents exist, neither shows.
                    if (documents.value == null && error.value == null) {
                        Text("Загружаем документы…", color = LoginMuted, style = MaterialTheme.typography.bodyMedium)
                    } else if (documents.value == null) {
                        // Bumping the key reruns the load effect, which clears the error first.
                        OutlinedButton(onClick = { loadVersion.value += 1 }, content = tryAgainButton)
                    }
                }
            }
            if (pendingInvitationProfile.value != null) {
                item { Text("Выберите аватар", color = Color.White, fontWeight = FontWeight.Bold) }
                // One lazy item per row, so count is the number of rows, three here, not the six
                // avatars.
                items(
                    count = avatarRows.size,
                    contentType = InvitationItemContentType(NullInvitationItemContentType, avatarRows),
                ) { index -> avatarRow(this, index) }
            }
        }
        // The actions stay below the list, in sight however long the documents are.
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Read once per composition; it chooses the button's action, its enabled rule and its
            // label together.
            val profileStep = pendingInvitationProfile.value != null
            Button(
                onClick = { if (profileStep) sendProfile() else accept() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value && if (profileStep) {
                    displayName.value.isNotBlank()
                } else {
                    invitationAgreementId.value != null
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = AdultMint,
                    contentColor = ShellInk,
                    disabledContainerColor = AdultMint.copy(alpha = 0.38f),
                    disabledContentColor = ShellInk.copy(alpha = 0.6f),
                ),
            ) {
                // The spinner takes the label's place while a request runs, keeping the button's
                // size.
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = ShellInk, strokeWidth = 2.dp)
                } else {
                    Text(if (profileStep) "Продолжить" else "Принять приглашение", fontWeight = FontWeight.Bold)
                }
            }
            // Putting off is offered only before acceptance; the profile step has no way out
            // except sending the profile.
            if (!profileStep) {
                TextButton(onClick = { onFinished(false) }, enabled = !loading.value) {
                    Text("Не сейчас", color = AdultMint)
                }
            }
        }
    }
}

/** The two documents in full, and the terms chosen as the agreement the acceptance names. */
@Composable
private fun InvitationDocuments(
    documents: InvitationLegalDocuments?,
    invitationAgreementId: MutableState<String?>,
    loading: Boolean,
) {
    AdultEntryTitle("Приглашение в семью")
    Text(
        "Вас пригласили в семейное пространство. Прочитайте документы и примите приглашение.",
        color = LoginMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Until documents arrive only the title and the intro show; the checkbox row cannot appear
    // without terms to name.
    if (documents == null) return
    // Terms first, then privacy, each as a versioned title over its full text.
    listOf(documents.terms, documents.privacy).forEach { document ->
        Text("${document.title} (версия ${document.version})", color = LoginInk, fontWeight = FontWeight.Bold)
        Text(document.body, color = ShellInk, style = MaterialTheme.typography.bodySmall)
    }
    // Ticked only when the stored id matches the terms now shown: an id kept from terms "t1" reads
    // as unticked if the server now sends "t2".
    val agreed = invitationAgreementId.value == documents.terms.id
    // The whole row toggles, so the label and the box are one choice.
    Row(
        Modifier.toggleable(
            value = agreed,
            enabled = !loading,
            role = Role.Checkbox,
            onValueChange = { checked -> invitationAgreementId.value = documents.terms.id.takeIf { checked } },
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange leaves clicks to the row's toggleable, so the box and the label
        // change the same state through one handler.
        Checkbox(checked = agreed, onCheckedChange = null, enabled = !loading)
        Text("Принимаю условия и политику конфиденциальности", color = ShellInk)
    }
}
