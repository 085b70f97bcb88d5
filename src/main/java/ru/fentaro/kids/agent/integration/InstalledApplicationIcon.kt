/*
 * Draws a fixed-size rounded tile showing an installed app's launcher icon, looked up by package
 * name through PackageManager. If the lookup fails, the tile shows a capital initial from the
 * label instead. Both branches use the same size, shape and translucent white background, so the
 * tiles look alike.
 */
package ru.fentaro.kids.agent.integration

import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Dark ink colour used only for the fallback initial.
 */
private val ChildIconInk = Color(0xFF173B35)

@Composable
fun InstalledApplicationIcon(
    packageName: String,
    label: String,
    modifier: Modifier = Modifier,
    size: Dp = 50.dp,
) {
    val context = LocalContext.current
    // Keyed on packageName, so PackageManager is queried again only when the package changes. A
    // package that is not installed throws, and that becomes null here, which leads to the letter
    // fallback.
    val drawable = remember(packageName) {
        runCatching { context.packageManager.getApplicationIcon(packageName) }.getOrNull()
    }
    val shape = RoundedCornerShape(14.dp)

    if (drawable != null) {
        // The factory builds the ImageView once. The update block sets the drawable again on
        // recomposition, so a new remembered drawable reaches the existing view.
        AndroidView(
            factory = { viewContext ->
                ImageView(viewContext).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = label
                }
            },
            update = { imageView -> imageView.setImageDrawable(drawable) },
            modifier = modifier
                .size(size)
                .clip(shape)
                .background(Color.White.copy(alpha = 0.72f)),
        )
        // Returning early keeps the fallback tile from also being drawn under the icon.
        return
    }

    // No icon available: show the first letter of the label instead.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(Color.White.copy(alpha = 0.72f)),
        contentAlignment = Alignment.Center,
    ) {
        // Leading spaces are trimmed first, so " chrome" shows "C". An empty or blank label has no
        // first character and shows "?".
        Text(
            text = label.trim().firstOrNull()?.uppercase() ?: "?",
            color = ChildIconInk,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
