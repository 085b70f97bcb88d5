/*
 * Result of native sign-in: issued tokens, or a proof when an email is still required.
 */
package ru.fentaro.kids.agent.integration

sealed interface AndroidNativeAuthResult {
    data class Authenticated(val tokens: AdultAuthTokens) : AndroidNativeAuthResult
    data class EmailRequired(val proof: String) : AndroidNativeAuthResult
}
