/*
 * Defines a felt-and-stitching look for Compose. A font family and a typography put that font into
 * every Material 3 style. A texture modifier paints a base color crossed by faint diagonal lines.
 * A border modifier draws a dashed rounded outline over the content. The three composables layer
 * these pieces: a translucent black shadow shifted 3dp down, a filled shape, the dashed outline,
 * then the caller's content.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.fentaro.kids.agent.R

/**
 * Only Normal and Bold weights are bundled, each mapped to its own font resource.
 */
val ChildFeltFont = FontFamily(
    Font(R.font.balsamiq_sans_regular, weight = FontWeight.Normal),
    Font(R.font.balsamiq_sans_bold, weight = FontWeight.Bold),
)
val childReadableNumberFont = FontFamily.SansSerif
/**
 * The Material 3 defaults act as the base, so sizes, weights and line heights stay unchanged and
 * only the font family is replaced.
 */
private val DefaultChildTypography = Typography()
/**
 * All fifteen slots are copied; a slot left out here would keep the default family instead of the
 * felt font.
 */
val childFeltTypography = Typography(
    displayLarge = DefaultChildTypography.displayLarge.copy(fontFamily = ChildFeltFont),
    displayMedium = DefaultChildTypography.displayMedium.copy(fontFamily = ChildFeltFont),
    displaySmall = DefaultChildTypography.displaySmall.copy(fontFamily = ChildFeltFont),
    headlineLarge = DefaultChildTypography.headlineLarge.copy(fontFamily = ChildFeltFont),
    headlineMedium = DefaultChildTypography.headlineMedium.copy(fontFamily = ChildFeltFont),
    headlineSmall = DefaultChildTypography.headlineSmall.copy(fontFamily = ChildFeltFont),
    titleLarge = DefaultChildTypography.titleLarge.copy(fontFamily = ChildFeltFont),
    titleMedium = DefaultChildTypography.titleMedium.copy(fontFamily = ChildFeltFont),
    titleSmall = DefaultChildTypography.titleSmall.copy(fontFamily = ChildFeltFont),
    bodyLarge = DefaultChildTypography.bodyLarge.copy(fontFamily = ChildFeltFont),
    bodyMedium = DefaultChildTypography.bodyMedium.copy(fontFamily = ChildFeltFont),
    bodySmall = DefaultChildTypography.bodySmall.copy(fontFamily = ChildFeltFont),
    labelLarge = DefaultChildTypography.labelLarge.copy(fontFamily = ChildFeltFont),
    labelMedium = DefaultChildTypography.labelMedium.copy(fontFamily = ChildFeltFont),
    labelSmall = DefaultChildTypography.labelSmall.copy(fontFamily = ChildFeltFont),
)

/**
 * Draws behind this node's content, so the content paints over the texture.
 */
fun Modifier.feltTexture(background: Color = ChildFeltColors.background): Modifier =
    drawBehind {
        drawRect(background)

        val threadGap = 7.dp.toPx()
        val lightThread = Color.White.copy(alpha = 0.045f)
        val darkThread = Color.Black.copy(alpha = 0.035f)

        // Diagonal threads in one direction, then crossing threads in the other.
        var x = -size.height
        while (x < size.width) {
            drawLine(
                color = lightThread,
                start = Offset(x, 0f),
                end = Offset(x + size.height, size.height),
                strokeWidth = 1.dp.toPx(),
            )
            x += threadGap
        }

        // The crossing lines slope the other way. x runs up to width plus height so that lines
        // starting past the right edge still cover the bottom-right area; the same 100 by 50 box
        // again gives 22 lines.
        x = 0f
        while (x < size.width + size.height) {
            drawLine(
                color = darkThread,
                start = Offset(x, 0f),
                end = Offset(x - size.height, size.height),
                strokeWidth = 1.dp.toPx(),
            )
            x += threadGap
        }
    }

fun Modifier.stitchedBorder(
    color: Color,
    radius: Dp,
    width: Dp = 2.dp,
    dash: Dp = 7.dp,
    gap: Dp = 5.dp,
): Modifier = drawWithContent {
    // The content is drawn first, so the stitching always sits on top of it and of any background
    // earlier in the chain.
    drawContent()
    val strokePx = width.toPx()
    // Inset by half the stroke so the dashes stay inside the bounds.
    val inset = strokePx / 2f
    // The rectangle shrinks by one full stroke, half on each side. With a 4 px stroke, a 100 by 60
    // px box gets a 96 by 56 rectangle at (2, 2), and the stroke's outer edge lands exactly on 0
    // and 100.
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(size.width - strokePx, size.height - strokePx),
        cornerRadius = CornerRadius(radius.toPx(), radius.toPx()),
        style = Stroke(
            width = strokePx,
            pathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(dash.toPx(), gap.toPx()),
            ),
        ),
    )
}

/**
 * The outer Box takes its size from the paper layer. The shadow uses matchParentSize, so it never
 * affects the measured size and always mirrors the card.
 */
@Composable
fun FeltCard(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(16.dp),
    contentPadding: PaddingValues = PaddingValues(horizontal = 11.dp, vertical = 9.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(y = 3.dp)
                .background(Color.Black.copy(alpha = 0.16f), shape),
        )
        // The 3dp padding leaves a band of paper color between the card edge and the stitched
        // line.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(ChildFeltColors.paper, shape)
                .padding(3.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .stitchedBorder(ChildFeltColors.stitch, radius = 12.dp)
                    .padding(contentPadding),
            ) {
                content()
            }
        }
    }
}

/**
 * Both layers use matchParentSize, so neither gives the outer Box any size; the caller's modifier
 * must set one or the button collapses.
 */
@Composable
fun StitchedCircleButton(
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = CircleShape
    // When disabled, the fill drops to 45% alpha and the clickable below ignores taps, so the look
    // and the behaviour change together.
    val fillColor = if (enabled) color else color.copy(alpha = 0.45f)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(y = 3.dp)
                .background(Color.Black.copy(alpha = 0.18f), shape),
        )
        // Order matters here: the fill is drawn first, the stitching over it, and clickable covers
        // the whole circle.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(fillColor, shape)
                .stitchedBorder(Color.White.copy(alpha = 0.72f), radius = 100.dp, dash = 6.dp)
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

@Composable
fun FeltLinkButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Padding comes last in the chain, so the tap area, the background and the border all span the
    // padded space while the content sits 12 by 10dp inside. Unlike the circle button, this one
    // has no disabled state.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
            .stitchedBorder(Color.White.copy(alpha = 0.82f), radius = 11.dp)
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
