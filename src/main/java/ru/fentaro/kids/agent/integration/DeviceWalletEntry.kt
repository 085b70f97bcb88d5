/*
 * One wallet entry, keeping amount and balanceDelta as separate Int values.
 */
package ru.fentaro.kids.agent.integration

data class DeviceWalletEntry(
    val id: String,
    val operationType: String,
    val amount: Int,
    val balanceDelta: Int,
    val reason: String,
    val createdAt: String,
)
