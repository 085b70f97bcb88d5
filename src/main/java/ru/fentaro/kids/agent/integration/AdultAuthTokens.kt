/*
 * Carries an adult login's access token, refresh token and expiresIn lifetime value.
 */
package ru.fentaro.kids.agent.integration

data class AdultAuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int
)
