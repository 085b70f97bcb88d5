/*
 * Draws a star-currency amount as an optional sign, a star icon and the absolute number, and
 * attaches a spoken description that uses the Russian plural form matching the amount.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import ru.fentaro.kids.agent.R

/**
 * Every amount maps to the same drawable, because the parameter is ignored.
 */
fun starDrawableResource(@Suppress("UNUSED_PARAMETER") amount: Int): Int = R.drawable.star_currency

@Composable
fun StarAmount(
    amount: Int,
    modifier: Modifier = Modifier,
    signed: Boolean = false,
    size: Dp = 30.dp,
) {
    val value = kotlin.math.abs(amount)
    // The rendered value feeds only the accessibility description, so -3 is read as "-3 звезды".
    val rendered = if (signed && amount > 0) "+$amount" else amount.toString()
    Row(
        modifier.semantics { contentDescription = "$rendered ${starWord(amount)}" },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
            // The sign goes before the icon and uses the U+2212 minus sign; zero gets no sign even
            // when signed is true.
            if (signed && amount != 0) Text(
                if (amount > 0) "+" else "\u2212",
                fontWeight = FontWeight.Black,
                fontFamily = childReadableNumberFont,
            )
            Image(
                painterResource(starDrawableResource(amount)),
                null,
                Modifier.size(size),
            )
            Text(
                value.toString(),
                fontSize = min(size.value * 0.6f, 24f).sp,
                fontWeight = FontWeight.Black,
                fontFamily = childReadableNumberFont,
                letterSpacing = 0.2.sp,
                maxLines = 1,
            )
    }
}

// Russian plural form of "star" for the given amount.
fun starWord(amount: Int): String {
    val absolute = kotlin.math.abs(amount)
    val mod100 = absolute % 100
    val mod10 = mod100 % 10
    return when {
        // The 11 to 19 check runs before the last-digit rules, so 11 gives звёзд, 21 gives звезда
        // and 23 gives звезды.
        mod100 in 11..19 -> "звёзд"; mod10 == 1 -> "звезда"; mod10 in 2..4 -> "звезды"; else -> "звёзд"
    }
}
