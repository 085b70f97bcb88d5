/*
 * Animates one particle's progress to 1 after a delay that grows with its index, staggering the
 * particles.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animateStarGainParticle(
    index: Int,
    progress: Animatable<Float, AnimationVector1D>
) {
    // Index 0 starts after 90 ms and index 2 after 240 ms.
    delay(90L + index * 75L)
    progress.animateTo(1f, animationSpec = tween(920, easing = FastOutSlowInEasing))
}
