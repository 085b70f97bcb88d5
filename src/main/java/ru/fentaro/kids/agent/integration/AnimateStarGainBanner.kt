/*
 * Runs a banner's show, hold and hide animation, moving its progress from 0 up to 1, keeping it
 * there, then back to 0.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animateStarGainBanner(
    bannerProgress: Animatable<Float, AnimationVector1D>
) {
    bannerProgress.animateTo(1f, animationSpec = tween(260, easing = FastOutSlowInEasing))
    // Holds the banner fully shown for 720 ms, so one full run takes about 260 + 720 + 240 = 1220
    // ms.
    delay(720)
    bannerProgress.animateTo(0f, animationSpec = tween(240))
}
