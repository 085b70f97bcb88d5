/*
 * Draws the child home screen's bottom bar on a felt-textured strip, with an optional star balance
 * badge followed by one button per enabled section. The caller supplies the selected section, the
 * module profile and the star balance, and gets taps back through onSelect. Two callbacks report
 * the root-coordinate centers of the star badge and of the tasks button each time layout positions
 * them. The bar keeps no state of its own apart from the animated balance counter.
 */
package ru.fentaro.kids.agent

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.fentaro.kids.agent.integration.ChildFeltColors
import ru.fentaro.kids.agent.integration.ChildHomeSection
import ru.fentaro.kids.agent.integration.DeviceModuleProfile
import ru.fentaro.kids.agent.integration.StarAmount
import ru.fentaro.kids.agent.integration.StitchedCircleButton
import ru.fentaro.kids.agent.integration.childHomeSections
import ru.fentaro.kids.agent.integration.feltTexture
import ru.fentaro.kids.agent.integration.stitchedBorder

// Bottom bar of the child home screen: the animated star balance badge (when rewards are
// enabled) followed by one button per section enabled in the module profile.
@Composable
fun ChildNavigationBar(
    selectedSection: ChildHomeSection,
    moduleProfile: DeviceModuleProfile = DeviceModuleProfile(),
    starBalance: Int,
    onStarTargetChanged: (Offset) -> Unit,
    onTaskTargetChanged: (Offset) -> Unit,
    onSelect: (ChildHomeSection) -> Unit,
) {
    // When starBalance changes, the shown number counts from its current value to the new one over
    // 720 ms instead of jumping. For example, going from 5 to 8 passes through 6 and 7 on screen.
    val displayedStarBalance by animateIntAsState(
        targetValue = starBalance,
        animationSpec = tween(durationMillis = 720, easing = FastOutSlowInEasing),
        label = "child-star-balance",
    )
    // Kept as a set only for membership checks. Button order comes from the fixed list below, not
    // from childHomeSections, and a returned section missing from that list gets no button.
    val enabledSections = childHomeSections(moduleProfile).toSet()
    // SHOPPING reuses the today color and SUPPORT reuses the star color, so those buttons share
    // fills with other parts of the screen.
    val items = listOf(
        ChildNavigationItem(ChildHomeSection.TODAY, "Сегодня", "⌂", ChildFeltColors.today),
        ChildNavigationItem(ChildHomeSection.TASKS, "Дела", "✓", ChildFeltColors.tasks),
        ChildNavigationItem(ChildHomeSection.GAMES, "Приложения", "▶", ChildFeltColors.games),
        ChildNavigationItem(ChildHomeSection.SHOPPING, "Покупки", "🛒", ChildFeltColors.today),
        ChildNavigationItem(ChildHomeSection.SUPPORT, "Помощь", "?", ChildFeltColors.star),
    ).filter { it.section in enabledSections }
    val shape = RoundedCornerShape(20.dp)
    Box(Modifier.fillMaxWidth().feltTexture().padding(horizontal = 8.dp, vertical = 7.dp)) {
        // Box stacks its children in order, so this translucent layer sits behind the row and,
        // moved down 3 dp, shows as a drop shadow.
        Box(Modifier.matchParentSize().offset(y = 3.dp).background(Color.Black.copy(alpha = 0.15f), shape))
        Row(
            Modifier.fillMaxWidth().background(ChildFeltColors.paper, shape).padding(4.dp).stitchedBorder(ChildFeltColors.stitch, 16.dp).padding(horizontal = 5.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only shown when rewards are enabled, so with rewards off onStarTargetChanged is
            // never called from here. Its callback passes the center of the badge's bounds in root
            // coordinates.
            if (moduleProfile.rewardsEnabled) Box(
                Modifier.onGloballyPositioned { coordinates -> onStarTargetChanged(coordinates.boundsInRoot().center) },
                contentAlignment = Alignment.Center,
            ) {
                // Same shadow technique as the outer bar, offset 2 dp with a matching 14 dp corner
                // radius.
                Box(Modifier.matchParentSize().offset(y = 2.dp).background(Color.Black.copy(alpha = 0.15f), RoundedCornerShape(14.dp)))
                Box(Modifier.background(ChildFeltColors.star, RoundedCornerShape(14.dp)).padding(5.dp)) {
                    Box(Modifier.stitchedBorder(Color.White.copy(alpha = 0.78f), 10.dp, insets = 6.dp, verticalInset = 4.dp).padding(horizontal = 8.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
                        // Uses the animated value rather than starBalance, so the badge shows the
                        // count-up.
                        StarAmount(displayedStarBalance, fontSize = 32.dp)
                    }
                }
            }
            items.forEach { item ->
                val selected = selectedSection == item.section
                // Only the TASKS column reports its position; every other section gets the empty
                // Modifier. The column is clickable, so tapping the label also selects the
                // section.
                Column(
                    modifier = Modifier
                        .then(
                            if (item.section == ChildHomeSection.TASKS) Modifier.onGloballyPositioned { coordinates ->
                                onTaskTargetChanged(coordinates.boundsInRoot().center)
                            } else Modifier
                        )
                        .clickable { onSelect(item.section) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // The circle has its own onClick with the same section, so both the circle and
                    // the column around it reach onSelect. A selected button grows from 36 to 40
                    // dp.
                    StitchedCircleButton(
                        item.color,
                        large = true,
                        onClick = { onSelect(item.section) },
                        modifier = Modifier.size(if (selected) 40.dp else 36.dp),
                    ) {
                        Text(item.symbol, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                    // The selected section's label is bold in the darker ink; the others use
                    // softInk at normal weight.
                    Text(
                        item.label,
                        color = if (selected) ChildFeltColors.ink else ChildFeltColors.softInk,
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
