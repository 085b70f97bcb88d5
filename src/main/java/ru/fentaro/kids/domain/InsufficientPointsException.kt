/*
 * Thrown by LocalWallet.reserve when the requested points exceed what is available.
 */
package ru.fentaro.kids.domain

class InsufficientPointsException : IllegalStateException("Недостаточно доступных звёзд")
