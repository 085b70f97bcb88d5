/*
 * Works out which of three device permissions are still missing and, if any are, draws a card that
 * asks the user to grant each one. missingChildRequiredAccess turns the three grant flags into an
 * ordered list. ChildRequiredAccessNotice calls it on every recomposition and draws nothing when
 * the list is empty. Otherwise it draws a header whose wording depends on which items are missing,
 * then one row per missing item with a button that runs a callback from the caller. The composable
 * keeps no state, so a row goes away only when the caller passes updated flags.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The list order is always usage access, then accessibility, then notifications, whatever was
 * granted. For example, (true, false, false) gives [ACCESSIBILITY_SOFT_CONTROL, NOTIFICATIONS],
 * and all true gives an empty list.
 */
fun missingChildRequiredAccess(
    usageAccessGranted: Boolean,
    accessibilityGranted: Boolean,
    notificationsGranted: Boolean
): List<ChildRequiredAccess> = buildList {
    if (!usageAccessGranted) add(ChildRequiredAccess.USAGE_ACCESS)
    if (!accessibilityGranted) add(ChildRequiredAccess.ACCESSIBILITY_SOFT_CONTROL)
    if (!notificationsGranted) add(ChildRequiredAccess.NOTIFICATIONS)
}

/**
 * Each flag has its own callback. Clicking a button does not change any flag here, so the caller
 * must re-read the grants, for example after returning from system settings, and recompose.
 */
@Composable
fun ChildRequiredAccessNotice(
    usageAccessGranted: Boolean,
    accessibilityGranted: Boolean,
    notificationsGranted: Boolean,
    onOpenUsageSettings: () -> Unit,
    onOpenAccessibilitySettings: () -> Unit,
    onEnableNotifications: () -> Unit,
    modifier: Modifier = Modifier
) {
    val missing = missingChildRequiredAccess(
        usageAccessGranted = usageAccessGranted,
        accessibilityGranted = accessibilityGranted,
        notificationsGranted = notificationsGranted
    )
    // The early return emits no UI at all, so the "child-required-access-notice" test tag is
    // absent whenever everything is granted.
    if (missing.isEmpty()) return

    FeltCard(
        modifier = modifier
            .fillMaxWidth()
            .testTag("child-required-access-notice"),
        contentPadding = PaddingValues(12.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(ChildFeltColors.coral, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The circled mark uses a fixed 36 dp size, and its white glyph relies on the
                    // coral background for contrast.
                    Text("!", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                }
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // This first title is used only when notifications is the sole missing item,
                    // because the check is exact list equality. Any list that includes usage
                    // access or accessibility, even alongside notifications, gets the other title.
                    Text(
                        text = if (missing == listOf(ChildRequiredAccess.NOTIFICATIONS)) {
                            "Не пропускай важное"
                        } else {
                            "Закончим настройку"
                        },
                        color = ChildFeltColors.ink,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Unlike the title, this check is membership, so the notifications wording
                    // appears whenever notifications is missing. For example, [USAGE_ACCESS,
                    // NOTIFICATIONS] shows the general title with the notifications subtitle.
                    Text(
                        text = if (ChildRequiredAccess.NOTIFICATIONS in missing) {
                            "Новые дела, звёздочки и ответы взрослых будут приходить сразу"
                        } else {
                            "Время и ограничения будут работать точнее"
                        },
                        color = ChildFeltColors.softInk,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Rows follow the order of missing, so the card always lists requirements in the fixed
            // order set by missingChildRequiredAccess.
            missing.forEach { requirement ->
                val title = when (requirement) {
                    ChildRequiredAccess.USAGE_ACCESS -> "Статистика приложений"
                    ChildRequiredAccess.ACCESSIBILITY_SOFT_CONTROL -> "Мягкий контроль"
                    ChildRequiredAccess.NOTIFICATIONS -> "Уведомления"
                }
                // Only the accessibility row gets a second line. Because of the else branch, a new
                // enum entry would get no subtitle without any compile error.
                val subtitle = when (requirement) {
                    ChildRequiredAccess.ACCESSIBILITY_SOFT_CONTROL ->
                        "Android покажет строгое предупреждение. ВремяДел не собирает экран и переписку — только определяет открытое приложение."
                    else -> null
                }
                val buttonText = when (requirement) {
                    ChildRequiredAccess.USAGE_ACCESS -> "Разрешить"
                    ChildRequiredAccess.ACCESSIBILITY_SOFT_CONTROL -> "Включить"
                    ChildRequiredAccess.NOTIFICATIONS -> "Включить"
                }
                // These tags stay fixed while the visible texts change, so UI tests can find each
                // row's button by requirement.
                val buttonTag = when (requirement) {
                    ChildRequiredAccess.USAGE_ACCESS -> "open-usage-access-settings"
                    ChildRequiredAccess.ACCESSIBILITY_SOFT_CONTROL -> "open-accessibility-settings"
                    ChildRequiredAccess.NOTIFICATIONS -> "enable-notifications"
                }
                val onClick = when (requirement) {
                    ChildRequiredAccess.USAGE_ACCESS -> onOpenUsageSettings
                    ChildRequiredAccess.ACCESSIBILITY_SOFT_CONTROL -> onOpenAccessibilitySettings
                    ChildRequiredAccess.NOTIFICATIONS -> onEnableNotifications
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ChildFeltColors.paperLight, RoundedCornerShape(12.dp))
                        .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column all width left over after the button, so
                    // long titles and the subtitle wrap instead of pushing the button off the row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(
                            text = title,
                            color = ChildFeltColors.ink,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        if (subtitle != null) {
                            Text(
                                text = subtitle,
                                color = ChildFeltColors.softInk,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // The callback is passed straight through, and nothing here checks whether the
                    // user actually granted the access afterwards.
                    Button(
                        onClick = onClick,
                        modifier = Modifier.testTag(buttonTag),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ChildFeltColors.coral,
                            contentColor = Color.White
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp)
                    ) {
                        Text(buttonText, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
