/*
 * Bundles the five dialog state holders into a no-argument function object; each call hands those
 * same holders to closeParentSettings.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.runtime.MutableState

internal class CloseParentSettingsAction(
    private val dialogOpen: MutableState<Boolean>,
    private val confirmExit: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val accessSession: MutableState<ParentTimeAccessSession?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = closeParentSettings(dialogOpen, confirmExit, pin, accessSession, error)
}
