/*
 * Normalises six-digit pairing codes into two space-separated groups of three, both for display
 * and for validating raw input.
 */
package ru.fentaro.kids.agent

/**
 * Non-digits are dropped and extra digits cut, so "12-34 5678" becomes "123 456".
 */
internal fun formatPairingCodeInput(value: String): String = pairingCodeDigits(value).chunked(PairingGroupLength).joinToString(" ")

internal fun pairingCodeDigits(value: String): String = value.filter { it in '0'..'9' }.take(PairingCodeLength)

internal fun isCompletePairingCode(value: String): Boolean = value.count { it in '0'..'9' } == PairingCodeLength &&
    value.all { character -> character in '0'..'9' || character == '-' || character.isWhitespace() }

internal fun pairingCodeFromQr(value: String): String? {
    // Any character other than a digit, hyphen or whitespace rejects the whole payload, and
    // anything but exactly six digits also yields null.
    if (!value.all { character -> character in '0'..'9' || character == '-' || character.isWhitespace() }) {
        return null
    }
    val digits = value.filter { it in '0'..'9' }
    return digits.takeIf { it.length == PairingCodeLength }?.chunked(PairingGroupLength)?.joinToString(" ")
}

private const val PairingCodeLength = 6

internal const val PairingGroupLength = 3
