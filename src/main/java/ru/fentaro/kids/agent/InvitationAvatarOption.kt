/*
 * An invitation avatar choice with its key, label and mark.
 */
package ru.fentaro.kids.agent

internal data class InvitationAvatarOption(
        val key: String,
        val label: String,
        val mark: String,
)
