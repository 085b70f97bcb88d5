/*
 * Versioned legal text, identified by id, with its title and body.
 */
package ru.fentaro.kids.agent.integration

data class InvitationLegalDocument(
    val id: String,
    val title: String,
    val version: Int,
    val body: String,
)
