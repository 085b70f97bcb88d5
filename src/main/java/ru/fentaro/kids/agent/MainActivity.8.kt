/*
 * Renders a read-only wallet card from a WalletSnapshot, turning its three point figures into
 * labelled rows where each label is text and each number is drawn by StarAmount.
 */
package ru.fentaro.kids.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.fentaro.kids.agent.integration.StarAmount
import ru.fentaro.kids.domain.WalletSnapshot

/**
 * Rows appear in a fixed order (balance, reserved, then available), and their values come from the
 * snapshot as is, with nothing computed here.
 */
@Composable
private fun WalletCard(snapshot: WalletSnapshot) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Кошелёк",
                style = MaterialTheme.typography.titleLarge,
            )
            WalletAmount("Баланс", snapshot.balancePoints)
            WalletAmount("В резерве", snapshot.reservedPoints)
            // Only this row passes emphasized, so available points are the one figure shown with a
            // bold label.
            WalletAmount("Доступно", snapshot.availablePoints, emphasized = true)
        }
    }
}

// One labelled amount row; the emphasized row gets a bold label.
@Composable
private fun WalletAmount(
    label: String,
    amount: Int,
    emphasized: Boolean = false,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label ends in a colon and a space, which is the only gap before the amount because
        // the Row sets no spacing; a null weight keeps the default weight for ordinary rows.
        Text(
            text = "$label: ",
            fontWeight = if (emphasized) FontWeight.Bold else null,
        )
        // Every row uses the same fixed 28 dp icon size.
        StarAmount(
            amount = amount,
            iconSize = 28.dp,
        )
    }
}
