/*
 * Pairs the terms and privacy documents so they travel together.
 */
package ru.fentaro.kids.agent.integration

data class InvitationLegalDocuments(
    val terms: InvitationLegalDocument,
    val privacy: InvitationLegalDocument,
)
