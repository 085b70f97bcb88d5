/*
 * Stores the same five dialog state holders as a parameterless callable, so invoking it forwards
 * the live holders, not snapshots of their values, to closeParentSettings.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.runtime.MutableState

internal class ParentSettingsCloseAction9(
        private val dialogOpen: MutableState<Boolean>,
        private val confirmExit: MutableState<Boolean>,
        private val pin: MutableState<String>,
        private val accessSession: MutableState<ParentTimeAccessSession?>,
        private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = closeParentSettings(dialogOpen, confirmExit, pin, accessSession, error)
}
