/*
 * Draws a full-screen loading screen that cycles through a fixed list of feature tips while the
 * app prepares. AppLoadingScreen picks a starting tip from the wall clock, then a LaunchedEffect
 * moves the shared currentTipIndex forward every 4.2 seconds. That one index drives both the
 * crossfading tip card and the dot indicator, so the two always match. The index and badge helpers
 * are plain functions with no Compose state. LoadingTipCard styles each tip by its tier, and
 * LoadingBackdrop draws decorative circles behind everything.
 */
package ru.fentaro.kids.agent

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Width of the time bucket that seeds the starting tip. Every launch within the same 10-second
 * window starts on the same tip, and the start moves one tip further per window. For example,
 * 1_234_567 ms / 10_000 = 123, and 123 mod 6 = 3, so the fourth tip shows first.
 */
private const val TIP_START_WINDOW_MILLIS = 10_000L

/** One feature tip of the loading screen; the tier decides its badge and styling. */
internal data class LoadingTip(
    val symbol: String,
    val title: String,
    val description: String,
    val tier: LoadingTipTier,
)

internal enum class LoadingTipTier {
    FREE,
    SUBSCRIPTION_PREVIEW,
}

/**
 * Palette shared by every composable here. LoadingInk is both the screen background and the tip
 * title colour, and LoadingPremium marks subscription tips.
 */
private val LoadingInk = Color(0xFF14213D)
private val LoadingDeepGreen = Color(0xFF173B35)
private val LoadingSoftInk = Color(0xFF637C76)
private val LoadingPaper = Color(0xFFFFFCF5)
private val LoadingMint = Color(0xFFDDF2E6)
private val LoadingSun = Color(0xFFFFC857)
private val LoadingPremium = Color(0xFF7656B5)
private val LoadingPremiumSurface = Color(0xFFF2ECFF)

/**
 * Builds a new list on every call, so AppLoadingScreen remembers it to keep one instance. Tip
 * indices and the dot count are positions in this list, so reordering it changes which tip a given
 * seed shows.
 */
internal fun defaultLoadingTips(): List<LoadingTip> =
    listOf(
        LoadingTip(
            symbol = "✓",
            title = "Сегодня и завтра — рядом",
            description = "События всей семьи собраны по дням, а общие планы показываются одной карточкой.",
            tier = LoadingTipTier.FREE,
        ),
        LoadingTip(
            symbol = "★",
            title = "Дела превращаются в звёзды",
            description = "Ребёнок видит понятную цель, а взрослый — выполнение и награду.",
            tier = LoadingTipTier.FREE,
        ),
        LoadingTip(
            symbol = "✦",
            title = "История и семейная аналитика",
            description = "С подпиской покажем динамику привычек, времени и выполненных дел за выбранный период.",
            tier = LoadingTipTier.SUBSCRIPTION_PREVIEW,
        ),
        LoadingTip(
            symbol = "?",
            title = "Просьбы без бесконечных звонков",
            description = "Ребёнок просит время, звёзды или новое дело, а взрослые видят, кто уже ответил.",
            tier = LoadingTipTier.FREE,
        ),
        LoadingTip(
            symbol = "∞",
            title = "Экранное время под рукой",
            description = "Остаток, пауза и безлимит доступны взрослым в одном месте.",
            tier = LoadingTipTier.FREE,
        ),
        LoadingTip(
            symbol = "◇",
            title = "Умные семейные сценарии",
            description = "С подпиской можно будет автоматизировать повторяющиеся правила и напоминания.",
            tier = LoadingTipTier.SUBSCRIPTION_PREVIEW,
        ),
    )

/**
 * Uses mod rather than %, so the result is never negative, even for a negative currentIndex. For
 * example, currentIndex 5 with tipCount 6 gives 6 mod 6 = 0, wrapping back to the first tip. A
 * tipCount of zero or less returns 0 instead of dividing by zero.
 */
internal fun nextLoadingTipIndex(currentIndex: Int, tipCount: Int): Int =
    if (tipCount <= 0) 0 else (currentIndex + 1).mod(tipCount)

/**
 * The mod is taken in Long, and the result is below tipCount, so toInt cannot overflow. Negative
 * seeds still land in 0 until tipCount.
 */
internal fun initialLoadingTipIndex(seed: Long, tipCount: Int): Int =
    if (tipCount <= 0) 0 else seed.mod(tipCount.toLong()).toInt()

/**
 * The when has no else branch, so it compiles only while it covers every tier. A new tier needs
 * its badge text here.
 */
internal fun loadingTipBadge(tier: LoadingTipTier): String =
    when (tier) {
        LoadingTipTier.FREE -> "Бесплатно"
        LoadingTipTier.SUBSCRIPTION_PREVIEW -> "С подпиской · скоро"
    }

/**
 * Sets applySafeDrawingInsets to false when the caller already handles system bars and cutouts.
 * The Surface fills edge to edge either way.
 */
@Composable
fun AppLoadingScreen(
    modifier: Modifier = Modifier,
    applySafeDrawingInsets: Boolean = true,
) {
    // Keeping the same list instance stops the remember and LaunchedEffect below, which are keyed
    // on tips, from resetting on recomposition.
    val tips = remember { defaultLoadingTips() }
    // Computed once per key, so the starting tip is chosen on first composition and is not
    // re-rolled on each recomposition.
    var currentTipIndex by remember(tips) {
        mutableIntStateOf(
            initialLoadingTipIndex(
                seed = System.currentTimeMillis() / TIP_START_WINDOW_MILLIS,
                tipCount = tips.size,
            ),
        )
    }

    // Runs as long as the screen stays composed and is cancelled at the delay when it leaves. With
    // an empty list the loop never runs, so it cannot spin.
    LaunchedEffect(tips) {
        while (tips.isNotEmpty()) {
            // Each write to currentTipIndex recomposes the Crossfade and the dots. With the 420 ms
            // fade, every tip stays fully visible for about 3.8 s.
            delay(4_200)
            currentTipIndex = nextLoadingTipIndex(currentTipIndex, tips.size)
        }
    }

    MaterialTheme {
        Surface(modifier.fillMaxSize(), color = LoadingInk) {
            // Insets pad only the content Box. The Surface behind it still paints LoadingInk under
            // the system bars.
            val contentModifier = if (applySafeDrawingInsets) {
                Modifier.windowInsetsPadding(WindowInsets.safeDrawing)
            } else {
                Modifier
            }
            // The padding comes before background, so the gradient fills only the inset area, and
            // the bar areas show the Surface's flat colour.
            Box(
                contentModifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(LoadingInk, LoadingDeepGreen))),
            ) {
                // Drawn first inside the Box, so the circles sit beneath the Column.
                LoadingBackdrop()

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 24.dp, vertical = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Box(
                            Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(LoadingMint),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("★", color = LoadingInk, fontWeight = FontWeight.Black)
                        }
                        Text(
                            "ВремяДел",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }

                    // Together with the weight-1 Spacer below, this splits the free height 0.7 :
                    // 1. About 41% goes above the tip block and 59% below, so the block sits
                    // slightly above centre.
                    Spacer(Modifier.weight(0.7f))

                    Text(
                        "Пока всё готовится…",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        "Знакомьтесь с возможностями ВремяДел",
                        modifier = Modifier.padding(top = 6.dp, bottom = 18.dp),
                        color = Color.White.copy(alpha = 0.72f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    // getOrNull turns an out-of-range index, such as 0 on an empty list, into
                    // null, and a null state draws nothing. Crossfade animates only when the
                    // target tip changes.
                    Crossfade(
                        targetState = tips.getOrNull(currentTipIndex),
                        animationSpec = tween(durationMillis = 420),
                        label = "loading-tip",
                    ) { tip ->
                        if (tip != null) {
                            LoadingTipCard(
                                tip = tip,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }

                    // Reads the same index as the Crossfade, so the highlighted dot follows the
                    // card shown.
                    LoadingTipDots(
                        count = tips.size,
                        selectedIndex = currentTipIndex,
                        modifier = Modifier.padding(top = 14.dp),
                    )

                    Spacer(Modifier.weight(1f))

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 3.dp,
                            color = LoadingMint,
                            trackColor = Color.White.copy(alpha = 0.16f),
                        )
                        Text(
                            "Загружаем семейное пространство",
                            color = Color.White.copy(alpha = 0.82f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun LoadingTipCard(tip: LoadingTip, modifier: Modifier = Modifier) {
    // This flag alone decides the border, the container colour, the symbol tint and the badge
    // colours.
    val isSubscription = tip.tier == LoadingTipTier.SUBSCRIPTION_PREVIEW
    Card(
        modifier = modifier.then(
            if (isSubscription) {
                // Uses the same 24 dp shape as the Card so the outline follows its rounded
                // corners.
                Modifier.border(BorderStroke(1.dp, LoadingPremium.copy(alpha = 0.34f)), RoundedCornerShape(24.dp))
            } else {
                Modifier
            }
        ),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSubscription) LoadingPremiumSurface else LoadingPaper,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon circle takes the tint colour at low alpha: 0.12 for subscription tips
                // and 0.10 for free ones.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(
                            (if (isSubscription) LoadingPremium else LoadingDeepGreen).copy(alpha = if (isSubscription) 0.12f else 0.10f),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        tip.symbol,
                        color = if (isSubscription) LoadingPremium else LoadingDeepGreen,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                // A 50% corner radius gives a pill shape at any badge width.
                Surface(
                    shape = RoundedCornerShape(percent = 50),
                    color = if (isSubscription) LoadingPremium else LoadingMint,
                    contentColor = if (isSubscription) Color.White else LoadingDeepGreen,
                ) {
                    Text(
                        loadingTipBadge(tip.tier),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            Text(
                tip.title,
                color = LoadingInk,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                tip.description,
                color = LoadingSoftInk,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun LoadingTipDots(count: Int, selectedIndex: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The selected dot is 8 dp and the others are 6 dp. With Alignment.Top, the smaller dots
        // line up with its top edge rather than its centre. If selectedIndex is out of range, no
        // dot is highlighted.
        repeat(count) { index ->
            Box(
                Modifier
                    .size(if (index == selectedIndex) 8.dp else 6.dp)
                    .clip(CircleShape)
                    .background(if (index == selectedIndex) LoadingMint else Color.White.copy(alpha = 0.26f)),
            )
        }
    }
}

/**
 * Positions are fixed dp offsets, not fractions of the screen, so how much of each circle shows
 * depends on the screen size. The 650 dp circle appears only on tall screens.
 */
@Composable
private fun LoadingBackdrop() {
    // Both circles are children of the parent Box with default top-start alignment, so offsets
    // count from its top-left corner. offset moves drawing without changing layout.
    Box(
        Modifier
            .size(220.dp)
            .offset(x = 230.dp, y = (-80).dp)
            .clip(CircleShape)
            .background(LoadingSun.copy(alpha = 0.16f)),
    )
    Box(
        Modifier
            .size(180.dp)
            .offset(x = (-90).dp, y = 650.dp)
            .clip(CircleShape)
            .background(LoadingMint.copy(alpha = 0.12f)),
    )
}
