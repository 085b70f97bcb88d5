/*
 * Renders one tappable card per dev profile as the item content of a lazy list, picking the
 * profile by position. Each card's click handler is a DevProfileClickAction built from the shared
 * scope, loading and error states and callbacks, and DevProfileLoginContent draws the card body
 * from the same loading state.
 */
package ru.fentaro.kids.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.fentaro.kids.agent.integration.DevProfile

/**
 * Draws the item at an index of a lazy list, called from the list's items content. (It cannot
 * implement the composable item function type itself: the Compose compiler gives such an invoke
 * another signature than the lazy list calls.)
 */
internal class DevProfileLoginItem(
    private val items: List<DevProfile>,
    private val onProfileAuthenticated: (DevProfile) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val authenticate: (DevProfile) -> UserProfile,
    private val onAuthenticated: (UserProfile) -> Unit,
    private val isAdult: Boolean,
    private val loadingProfileId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val accent: Long,
    private val foreground: Long
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val profile = items[index]
        // Cards are not clickable while any profile is being authenticated
        val busy = loadingProfileId.value != null
        // A fresh handler is made on each recomposition for this profile; adult mode gets a faint
        // white card (alpha 0.12), otherwise nearly opaque (0.82).
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = !busy,
                    onClick = DevProfileClickAction(profile, coroutineScope, loadingProfileId, error, authenticate, onProfileAuthenticated, onAuthenticated)
                ),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = if (isAdult) 0.12f else 0.82f))
        ) { DevProfileLoginContent(accent = accent, profile = profile, foreground = foreground, loadingProfileId = loadingProfileId) }
    }
}

/**
 * The card body: the profile's initial on an accent circle, its name and family, and a spinner
 * while this profile is signing in. Both colours are ARGB values.
 */
@Composable
internal fun DevProfileLoginContent(
    accent: Long,
    profile: DevProfile,
    foreground: Long,
    loadingProfileId: MutableState<String?>,
) {
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Color(accent)),
            contentAlignment = Alignment.Center,
        ) {
            Text(profile.displayName.take(1), color = ShellInk, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f)) {
            Text(profile.displayName, color = Color(foreground), fontWeight = FontWeight.Bold)
            Text(
                "${profile.familyName} · ${profile.role}",
                color = Color(foreground).copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (loadingProfileId.value == profile.id) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color(foreground), strokeWidth = 2.dp)
        }
    }
}
