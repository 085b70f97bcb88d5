/*
 * Plays one full-screen celebration for a ChildCelebration: stars flying to a target point, a task
 * card dropping in and then flying to a target, or a dimmed banner for unlimited app use.
 * ChildCelebrationOverlay picks the variant and sets an accessibility description. It reports the
 * start through onStarted and hands each variant a finish callback that passes the celebration key
 * to onFinished. Each variant remembers its Animatable progress by the celebration key and drives
 * it from a LaunchedEffect with the same key, so a new key restarts the whole sequence. Positions
 * are pixels taken from the overlay constraints, moved along paths built by quadraticPoint and
 * lerpOffset.
 */
package ru.fentaro.kids.agent.integration

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.fentaro.kids.agent.R

// Number of star particles flying to the target.
private const val STAR_PARTICLE_COUNT = 7

/**
 * Decorative sparks placed around the unlimited banner.
 */
private val UNLIMITED_SPARKS = listOf(
    UnlimitedSpark(Alignment.TopStart, PaddingValues(horizontal = 34.dp, vertical = 90.dp)),
    UnlimitedSpark(Alignment.TopEnd, PaddingValues(horizontal = 46.dp, vertical = 130.dp)),
    UnlimitedSpark(Alignment.CenterStart, PaddingValues(start = 22.dp)),
    UnlimitedSpark(Alignment.CenterEnd, PaddingValues(end = 24.dp)),
    UnlimitedSpark(Alignment.BottomStart, PaddingValues(horizontal = 54.dp, vertical = 125.dp)),
    UnlimitedSpark(Alignment.BottomEnd, PaddingValues(horizontal = 38.dp, vertical = 90.dp)),
)

// Horizontal start positions of the particles as fractions of the screen width.
private val STAR_START_X = listOf(0.16f, 0.32f, 0.49f, 0.66f, 0.82f, 0.40f, 0.72f)

/**
 * Renders one celebration over the entire screen.
 *
 * When a target position is not known, a fallback point near the bottom of the screen is used.
 */
@Composable
fun ChildCelebrationOverlay(
    celebration: ChildCelebration?,
    starTarget: Offset?,
    taskTarget: Offset?,
    onStarted: (ChildCelebration) -> Unit,
    onFinished: (String) -> Unit,
) {
    // Passing null draws nothing and fires no callbacks; if a celebration was showing, its subtree
    // leaves composition and its running LaunchedEffect is cancelled.
    if (celebration == null) return

    // rememberUpdatedState lets the long-running effects below call the latest lambdas passed in,
    // without restarting when the caller recomposes with new callback instances.
    val updatedCelebrationStarted by rememberUpdatedState(onStarted)
    val updatedCelebrationFinished by rememberUpdatedState(onFinished)

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .semantics {
                // A polite live region makes screen readers announce the description when it
                // changes, without cutting off current speech; the text repeats what each visible
                // variant shows.
                liveRegion = LiveRegionMode.Polite
                contentDescription = when (celebration) {
                    is ChildCelebration.StarsAdded ->
                        "+${celebration.amount} ${starWord(celebration.amount)}. ${celebration.reason}"
                    is ChildCelebration.TaskAssigned ->
                        "Новое дело: ${celebration.title}"
                    is ChildCelebration.UnlimitedGranted ->
                        "Безлимит включён. ${celebration.parentName} разрешил пользоваться приложениями без ограничения до " +
                            celebration.endsAtEpochSeconds.formatUnlimitedEnd()
                }
            },
    ) {
        // Overlay size in pixels; fallback targets and flight paths are fractions of it. For
        // example, on a 1080x2400 screen the star fallback target is (129.6, 2208).
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        // The system animator setting is read again for each celebration.
        val systemAnimationsEnabled = remember(celebration.key) {
            ValueAnimator.areAnimatorsEnabled()
        }
        // Runs once per key after the first composition, so onStarted fires once per celebration,
        // however often the overlay recomposes.
        LaunchedEffect(celebration.key) { updatedCelebrationStarted(celebration) }

        when (celebration) {
            is ChildCelebration.StarsAdded -> {
                // The fallback is 12% across and 92% down when the caller has no measured star
                // target.
                val target = starTarget
                    ?: Offset(widthPx * 0.12f, heightPx * 0.92f)
                StarGainCelebration(celebration, widthPx, heightPx, target, systemAnimationsEnabled) {
                    // Only the key string goes back to the caller, which identifies which
                    // celebration ended.
                    updatedCelebrationFinished(celebration.key)
                }
            }
            is ChildCelebration.TaskAssigned -> {
                // The task fallback sits further right, at 42% of the width, on the same 92% line
                // as the star fallback.
                val target = taskTarget ?: Offset(widthPx * 0.42f, heightPx * 0.92f)
                TaskAssignedCelebration(celebration, widthPx, heightPx, target, systemAnimationsEnabled) {
                    updatedCelebrationFinished(celebration.key)
                }
            }
            is ChildCelebration.UnlimitedGranted -> {
                UnlimitedGrantedCelebration(celebration, systemAnimationsEnabled) {
                    updatedCelebrationFinished(celebration.key)
                }
            }
        }
    }
}

/**
 * Timeline with animations: fade and grow in over 420 ms, hold 1650 ms, fade out over 320 ms,
 * about 2.4 s in total. Without animations it snaps fully visible for 1800 ms. One progress value
 * drives the layer alpha, the spark rotation and scale, and the card scale.
 */
@Composable
private fun BoxScope.UnlimitedGrantedCelebration(
    granted: ChildCelebration.UnlimitedGranted,
    systemAnimationsEnabled: Boolean,
    onFinished: () -> Unit,
) {
    // Remembered per key so that each grant starts again from 0.
    val progress = remember(granted.key) { Animatable(0f) }
    LaunchedEffect(granted.key) {
        if (systemAnimationsEnabled) {
            progress.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
            delay(1650)
            progress.animateTo(0f, tween(320))
        } else {
            progress.snapTo(1f)
            delay(1800)
        }
        onFinished()
    }

    // The layer, including its dark background, takes its alpha from progress, so it fades in and
    // out as one piece.
    Box(
        Modifier
            .fillMaxSize()
            // Blocks touches to the content beneath the overlay.
            .pointerInput(granted.key) { awaitPointerEventScope { while (true) awaitPointerEvent() } }
            .graphicsLayer { alpha = progress.value }
            .background(Color(0xE6282064)),
        contentAlignment = Alignment.Center,
    ) {
        // Index picks the look: even indices use one symbol and odd the other, multiples of 3 are
        // gold, and size is 18 + (index % 4) * 5 sp, so indices 0 to 5 get 18, 23, 28, 33, 18 and
        // 23 sp.
        UNLIMITED_SPARKS.forEachIndexed { index, spark ->
            val symbol = if (index % 2 == 0) "✦" else "★"
            val color = if (index % 3 == 0) Color(0xFFFFD85A) else Color.White
            val size = (18 + index % 4 * 5).sp
            Text(
                text = symbol,
                modifier = Modifier
                    .align(spark.alignment)
                    .padding(spark.padding)
                    .graphicsLayer {
                        // Higher indices turn further: at full progress spark 0 turns 80 degrees
                        // and spark 5 turns 170 degrees, while scale grows from 0.45 to 1.2.
                        rotationZ = progress.value * (80f + index * 18f)
                        scaleX = 0.45f + 0.75f * progress.value
                        scaleY = 0.45f + 0.75f * progress.value
                    },
                color = color,
                fontSize = size,
            )
        }

        Surface(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 360.dp)
                .graphicsLayer {
                    // The card grows from 78% to full size as progress reaches 1.
                    val scale = 0.78f + 0.22f * progress.value
                    scaleX = scale
                    scaleY = scale
                },
            shape = RoundedCornerShape(32.dp),
            color = Color(0xFF6657D9),
            contentColor = Color.White,
            shadowElevation = 22.dp,
        ) {
            Column(
                Modifier.padding(horizontal = 26.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "∞",
                    color = Color(0xFFFFD85A),
                    fontSize = 76.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = childReadableNumberFont,
                    lineHeight = 72.sp,
                )
                Text(
                    "Безлимит включён!",
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Теперь приложения доступны без ограничения до " +
                        granted.endsAtEpochSeconds.formatUnlimitedEnd(),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp,
                )
                Text(
                    "Разрешил ${granted.parentName}",
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Formats epoch seconds as hours and minutes in the device's default zone. Only the time is shown,
 * so an end on a later day reads the same as one today.
 */
private fun Long.formatUnlimitedEnd(): String =
    Instant.ofEpochSecond(this)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * With animations, all particles start together on a 780 ms tween and the banner grows in over 260
 * ms. coroutineScope waits for every child, so onFinished fires about 960 ms after start (780 +
 * 180). Without animations the banner snaps in for 1300 ms, and the particles stay at 0, above the
 * screen and fully transparent.
 */
@Composable
private fun BoxScope.StarGainCelebration(
    added: ChildCelebration.StarsAdded,
    widthPx: Float,
    heightPx: Float,
    target: Offset,
    systemAnimationsEnabled: Boolean,
    onFinished: () -> Unit,
) {
    val density = LocalDensity.current
    val particleRadiusPx = with(density) { 18.dp.toPx() }
    val targetRadiusPx = with(density) { 25.dp.toPx() }
    // One Animatable per particle, recreated for each new key so that every celebration starts
    // from 0.
    val particles = remember(added.key) {
        List(STAR_PARTICLE_COUNT) { Animatable(0f) }
    }
    val banner = remember(added.key) { Animatable(0f) }

    LaunchedEffect(added.key) {
        if (systemAnimationsEnabled) {
            coroutineScope {
                particles.forEach { particle ->
                    launch { particle.animateTo(1f, tween(780, easing = LinearOutSlowInEasing)) }
                }
                launch { banner.animateTo(1f, tween(260, easing = FastOutSlowInEasing)) }
            }
            delay(180)
        } else {
            banner.snapTo(1f)
            delay(1300)
        }
        onFinished()
    }

    // The banner grows from 72% to full size and is never faded back out; it stays until this
    // composable leaves composition.
    val bannerScale = 0.72f + 0.28f * banner.value
    Surface(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(start = 24.dp, top = 72.dp, end = 24.dp)
            .graphicsLayer {
                alpha = banner.value
                scaleX = bannerScale
                scaleY = bannerScale
            },
        shape = RoundedCornerShape(24.dp),
        color = ChildFeltColors.star,
        contentColor = ChildFeltColors.ink,
        shadowElevation = 12.dp,
    ) {
        Column(
            Modifier.padding(horizontal = 22.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "+${added.amount} ${starWord(added.amount)}!",
                fontSize = 25.sp,
                fontWeight = FontWeight.Black,
                fontFamily = childReadableNumberFont,
            )
            Text(
                text = added.reason,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }

    // Star particles fly along a curve from above the screen to the target.
    particles.forEachIndexed { index, particle ->
        val progress = particle.value
        // Start x comes from STAR_START_X, which has one entry per particle. Start y is -36, -64
        // or -92 px depending on index % 3, so stars launched together still reach the screen at
        // different moments.
        val start = Offset(
            x = widthPx * STAR_START_X[index],
            y = -36f - (index % 3) * 28f,
        )
        // Control points alternate so that the paths differ. Near the end the star shrinks.
        val control = Offset(
            x = widthPx * (0.22f + (index % 4) * 0.18f),
            y = heightPx * (0.38f + (index % 2) * 0.12f),
        )
        // The control x fraction cycles 0.22, 0.40, 0.58, 0.76 with index % 4, and y alternates
        // 0.38 or 0.50 of the height.
        val point = quadraticPoint(start, control, target, progress)
        // Scale grows from 0.45 to 1.15 over the first 16% of the flight, holds, then shrinks to
        // 0.43 over the last 18%. For example, progress 0.91 gives 1.15 - 0.72 * 0.5 = 0.79.
        val particleScale = when {
            progress < 0.16f -> 0.45f + 0.7f * (progress / 0.16f)
            progress > 0.82f -> 1.15f - 0.72f * ((progress - 0.82f) / 0.18f)
            else -> 1.15f
        }

        Image(
            painter = painterResource(R.drawable.star_currency),
            contentDescription = null,
            modifier = Modifier
                .offset {
                    // Subtracting the 18dp radius centres the 36dp image on the curve point.
                    IntOffset(
                        (point.x - particleRadiusPx).roundToInt(),
                        (point.y - particleRadiusPx).roundToInt(),
                    )
                }
                .size(36.dp)
                .graphicsLayer {
                    // Each star fades in over the first 6% of its flight. Rotation is centred on
                    // index 3: that star stays upright, index 0 ends at -72 degrees and index 6 at
                    // +72 degrees.
                    alpha = if (progress < 0.06f) progress / 0.06f else 1f
                    scaleX = particleScale
                    scaleY = particleScale
                    rotationZ = (index - 3) * 24f * progress
                },
        )
    }

    // Pulse at the target while the stars arrive.
    val targetPulse = particles.maxOf { it.value }
    Box(
        Modifier
            .offset { IntOffset((target.x - targetRadiusPx).roundToInt(), (target.y - targetRadiusPx).roundToInt()) }
            .size(50.dp)
            .graphicsLayer {
                // The circle appears only after 72% progress and reaches 0.45 alpha on arrival,
                // while its scale grows from 0.8 to 1.3. Offsetting by the 25dp radius centres the
                // 50dp box on the target.
                alpha = if (targetPulse > 0.72f) ((targetPulse - 0.72f) / 0.28f) * 0.45f else 0f
                val scale = 0.8f + 0.5f * targetPulse
                scaleX = scale
                scaleY = scale
            }
            .background(ChildFeltColors.star.copy(alpha = 0.75f), CircleShape),
    )
}

// The task card drops in from the top, pauses, then flies along a curve to the target.
@Composable
private fun BoxScope.TaskAssignedCelebration(
    assigned: ChildCelebration.TaskAssigned,
    widthPx: Float,
    heightPx: Float,
    target: Offset,
    systemAnimationsEnabled: Boolean,
    onFinished: () -> Unit,
) {
    val density = LocalDensity.current
    val cardHalfWidthPx = with(density) { 140.dp.toPx() }
    val cardHalfHeightPx = with(density) { 58.dp.toPx() }
    val targetRadiusPx = with(density) { 24.dp.toPx() }
    val progress = remember(assigned.key) { Animatable(0f) }

    // Timeline with animations: drop to 0.42 in 420 ms, pause 850 ms, fly to 1 in 720 ms, then
    // wait 160 ms, about 2150 ms in total. Without animations the card snaps to 0.42, its resting
    // spot after the drop, for 1500 ms.
    LaunchedEffect(assigned.key) {
        if (systemAnimationsEnabled) {
            progress.animateTo(0.42f, tween(420, easing = FastOutSlowInEasing))
            delay(850)
            progress.animateTo(1f, tween(720, easing = FastOutSlowInEasing))
            delay(160)
        } else {
            progress.snapTo(0.42f)
            delay(1500)
        }
        onFinished()
    }

    val value = progress.value
    // The card starts centred horizontally, 90 px above the top edge, and drops to 26% of the
    // height.
    val startX = widthPx / 2f
    val top = -90f
    val dropEnd = Offset(startX, heightPx * 0.26f)
    val position = when {
        // Progress 0 to 0.42 is a straight drop rescaled to 0 to 1; for example, 0.21 puts the
        // card halfway down.
        value <= 0.42f -> lerpOffset(Offset(startX, top), dropEnd, value / 0.42f)
        else -> {
            // The remaining 0.58 of progress maps to the flight, bending through a control point
            // at 58% of the width and 55% of the height.
            val moveProgress = ((value - 0.42f) / 0.58f)
            quadraticPoint(dropEnd, Offset(widthPx * 0.58f, heightPx * 0.55f), target, moveProgress)
        }
    }
    // A clamped copy drives scale, fade, tilt and the target pulse. During the drop it is 0, so
    // the card is full size, opaque and tilted by -2 degrees.
    val moveProgress = ((value - 0.42f) / 0.58f).coerceIn(0f, 1f)
    // The card shrinks to 38% at the target and tilts from -2 to +5 degrees. It fades over the
    // last 18% of the flight, so moveProgress 0.91 gives alpha 0.5.
    val scale = 1f - 0.62f * moveProgress
    val alpha = if (moveProgress > 0.82f) (1f - moveProgress) / 0.18f else 1f

    Surface(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .offset {
                // The position is treated as the card centre by subtracting a fixed 140 by 58 dp
                // half-size.
                IntOffset(
                    (position.x - cardHalfWidthPx).roundToInt(),
                    (position.y - cardHalfHeightPx).roundToInt(),
                )
            }
            .graphicsLayer {
                this.alpha = alpha
                scaleX = scale
                scaleY = scale
                rotationZ = -2f + 7f * moveProgress
            },
        shape = RoundedCornerShape(22.dp),
        color = ChildFeltColors.tasks,
        contentColor = Color.White,
        shadowElevation = 14.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 18.dp, vertical = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(42.dp).background(Color.White.copy(alpha = 0.20f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("✓", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text("Новое дело!", fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text(
                    text = assigned.title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The reward line is shown only for a positive reward; zero or negative rewards
                // show nothing.
                if (assigned.rewardStars > 0) {
                    Spacer(Modifier.height(2.dp))
                    StarAmount(assigned.rewardStars, size = 20.dp)
                }
            }
        }
    }

    Box(
        Modifier
            .offset { IntOffset((target.x - targetRadiusPx).roundToInt(), (target.y - targetRadiusPx).roundToInt()) }
            .size(48.dp)
            .graphicsLayer {
                // The target circle shows after 65% of the flight and reaches 0.45 alpha on
                // arrival, while its scale grows from 0.8 to 1.25. Offsetting by 24dp centres the
                // 48dp box on the target.
                this.alpha = if (moveProgress > 0.65f) ((moveProgress - 0.65f) / 0.35f) * 0.45f else 0f
                val scale = 0.8f + 0.45f * moveProgress
                scaleX = scale
                scaleY = scale
            }
            .background(ChildFeltColors.tasks.copy(alpha = 0.72f), CircleShape),
    )
}

/**
 * Quadratic Bezier point with t clamped to 0 to 1, so values outside that range stay on the ends.
 * At t = 0.5 it weights start 0.25, control 0.5 and end 0.25.
 */
private fun quadraticPoint(start: Offset, control: Offset, end: Offset, progress: Float): Offset {
    val t = progress.coerceIn(0f, 1f)
    val oneMinus = 1f - t
    return Offset(
        x = oneMinus * oneMinus * start.x + 2f * oneMinus * t * control.x + t * t * end.x,
        y = oneMinus * oneMinus * start.y + 2f * oneMinus * t * control.y + t * t * end.y,
    )
}

/**
 * Straight-line blend with clamped t. The card drop uses it, so any progress below 0 or above 1
 * stays at the start or the end.
 */
private fun lerpOffset(start: Offset, end: Offset, progress: Float): Offset {
    val t = progress.coerceIn(0f, 1f)
    return Offset(
        x = start.x + (end.x - start.x) * t,
        y = start.y + (end.y - start.y) * t,
    )
}
