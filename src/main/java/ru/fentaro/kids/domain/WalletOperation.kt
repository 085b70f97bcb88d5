/*
 * Kinds of wallet change: a manual reward, and a session's reserve, capture and refund.
 */
package ru.fentaro.kids.domain

enum class WalletOperation { MANUAL_REWARD, SESSION_RESERVE, SESSION_CAPTURE, SESSION_REFUND }
