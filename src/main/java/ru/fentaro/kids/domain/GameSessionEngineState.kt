/*
 * Snapshot of both engine maps, passed from exportState to restore.
 */
package ru.fentaro.kids.domain

data class GameSessionEngineState(
    val sessions: List<GameSession>,
    val sessionIdsByPurchaseKey: Map<String, String>,
)
