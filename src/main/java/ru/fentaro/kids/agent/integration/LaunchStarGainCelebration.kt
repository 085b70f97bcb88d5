/*
 * Starts the banner and every particle animation as separate coroutines in the receiver scope, so
 * they all run concurrently.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchStarGainCelebration(
    particleProgress: List<Animatable<Float, AnimationVector1D>>,
    bannerProgress: Animatable<Float, AnimationVector1D>
) {
    launch { animateStarGainBanner(bannerProgress) }
    // Each particle's list position sets its start delay.
    particleProgress.forEachIndexed { index, progress ->
        launch { animateStarGainParticle(index, progress) }
    }
}
