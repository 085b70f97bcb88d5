/*
 * Holds fixed Compose UI fragments as shared lambda values, so every use refers to one instance
 * rather than building a new lambda. Most take a RowScope receiver, which matches the content slot
 * of Material3 buttons, and render only a label. Two pair a label with a StarAmount price, and one
 * is a standalone offline notice. None of them capture state, so they can live in objects and be
 * reused anywhere.
 */
package ru.fentaro.kids.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.fentaro.kids.agent.integration.StarAmount

internal object ComposableSingletons {

    internal object MainActivityKt {
        internal val adultsSpaceButtonText: @Composable RowScope.() -> Unit =
            {
                Text("Перейти в пространство взрослых")
            }

        /**
         * The label ends with a trailing space and StarAmount follows it in an inner Row. Start
         * arrangement and vertical centering keep the 28 dp star figure level with the text, so
         * the row reads as a sentence ending in a price of 10.
         */
        internal val buyTenMinutesContent: @Composable RowScope.() -> Unit =
            {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Купить 10 минут за ")
                    StarAmount(amount = 10, size = 28.dp)
                }
            }

        /**
         * Uses the same layout as the ten-minute button, but the price is 1 and the label names a
         * 30-second test purchase.
         */
        internal val buyThirtySecondsTestContent: @Composable RowScope.() -> Unit =
            {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Купить 30 секунд для теста за ")
                    StarAmount(amount = 1, size = 28.dp)
                }
            }

        internal val startSessionText: @Composable RowScope.() -> Unit =
            {
                Text("Запустить сессию")
            }

        internal val openSelectedAppText: @Composable RowScope.() -> Unit =
            {
                Text("Открыть выбранное приложение")
            }

        internal val finishAndCountText: @Composable RowScope.() -> Unit =
            {
                Text("Завершить и рассчитать")
            }

        /**
         * Has no RowScope receiver, so it fits a plain composable slot rather than a button.
         * Padding of 14 by 11 dp and 2 dp spacing stack a bold heading over a bodySmall line. That
         * line says local features keep working and that new actions are sent once the connection
         * returns.
         */
        internal val noInternetContent: @Composable () -> Unit =
            {
                Column(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Нет интернета", fontWeight = FontWeight.Bold)
                    Text(
                        "Всё на телефоне продолжает работать. Новые действия отправим, когда связь вернётся.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

        internal val openBatterySettingsText: @Composable RowScope.() -> Unit =
            {
                Text("Открыть настройки батареи")
            }

        internal val openAppCardText: @Composable RowScope.() -> Unit =
            {
                Text("Открыть карточку приложения")
            }

        internal val copyReportText: @Composable RowScope.() -> Unit =
            {
                Text("Скопировать отчёт")
            }

        internal val allowStatsText: @Composable RowScope.() -> Unit =
            {
                Text("Разрешить доступ к статистике")
            }

        internal val enableSoftLimitText: @Composable RowScope.() -> Unit =
            {
                Text("Включить мягкое ограничение")
            }
    }
}
