/*
 * Result of accepting a family invitation, pairing adult tokens with the new membership details.
 */
package ru.fentaro.kids.agent.integration

data class FamilyInvitationAcceptance(
    val tokens: AdultAuthTokens,
    val familyId: String,
    val memberId: String,
    val relationshipKind: String,
    val needsProfile: Boolean
)
