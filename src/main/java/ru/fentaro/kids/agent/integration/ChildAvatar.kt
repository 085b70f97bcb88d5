/*
 * Draws a child's round avatar. The circle is filled from the profile's colour key and wrapped in
 * stitchedBorder with translucent white. Inside it shows either a drawable chosen by the avatar
 * key or the first letter of the display name. childAvatarResource maps several alias keys to the
 * same drawable. childAvatarColor maps colour names to fixed fills and has a default for anything
 * else.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.fentaro.kids.agent.R

@Composable
fun ChildAvatar(profile: DeviceChildProfile?, size: Dp = 64.dp) {
    // A null profile, a null key or an unknown key all give null here, which selects the text
    // fallback below.
    val drawable = profile?.avatarKey?.let(::childAvatarResource)
    val containerModifier = Modifier
        .size(size)
        .clip(CircleShape)
        .background(childAvatarColor(profile?.avatarColor))
    Box(
        modifier = containerModifier.stitchedBorder(
            color = Color.White.copy(alpha = 0.72f),
            radius = 100.dp,
        ),
        contentAlignment = Alignment.Center,
    ) {
        if (drawable != null) {
            Image(
                painter = painterResource(drawable),
                contentDescription = profile?.displayName,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Shows the first character of the display name in upper case, so "mia" gives "M".
            // With no profile or a blank name, a star is shown instead.
            Text(
                text = profile?.displayName?.take(1)?.uppercase()?.ifBlank { null } ?: "★",
                color = Color(0xFF173B35),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}

/**
 * Several keys share one drawable: "cat", "child-long" and "child-girl-brown-braid" all give the
 * same picture. Keys that match nothing return null.
 */
fun childAvatarResource(key: String): Int? = when (key) {
    "child-long", "child-girl-brown-braid", "cat" -> R.drawable.avatar_child_girl_brown_braid
    "child-bob", "child-girl-bob-flower", "panda" -> R.drawable.avatar_child_girl_bob_flower
    "child-curly", "child-boy-red-curly", "fox" -> R.drawable.avatar_child_boy_red_curly
    "child-short", "child-boy-brown-spiky" -> R.drawable.avatar_child_boy_brown_spiky
    "child-cap", "child-boy-black-glasses" -> R.drawable.avatar_child_boy_black_glasses
    "child-girl-dark-puffs" -> R.drawable.avatar_child_girl_dark_puffs
    "child-braids", "flower" -> R.drawable.avatar_child_girl_dark_puffs
    "child-boy-dark-coils" -> R.drawable.avatar_child_boy_dark_coils
    "child-girl-blonde-headband" -> R.drawable.avatar_child_girl_blonde_headband
    "rocket-blue" -> R.drawable.avatar_child_boy_black_glasses
    else -> null
}

/**
 * Unknown or null keys fall back to the default fill, so the avatar circle always gets a
 * background colour.
 */
fun childAvatarColor(key: String?): Color = when (key) {
    "coral" -> Color(0xFFF4D2C8)
    "gold" -> Color(0xFFF3E3B5)
    "sage" -> Color(0xFFDCE3CF)
    "sky" -> Color(0xFFD5E8F3)
    "rose" -> Color(0xFFF1D5DF)
    "lilac" -> Color(0xFFDFD6ED)
    "sand" -> Color(0xFFEADFCA)
    else -> Color(0xFFCFE8DC)
}
