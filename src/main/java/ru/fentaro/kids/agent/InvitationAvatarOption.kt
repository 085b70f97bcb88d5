/*
 * Private to this file: an invitation avatar choice with its key, label and mark.
 */
package ru.fentaro.kids.agent

private data class InvitationAvatarOption(
        val key: String,
        val label: String,
        val mark: String,
)
