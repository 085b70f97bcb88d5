/*
 * Thrown when a purchase key is reused with different request values.
 */
package ru.fentaro.kids.domain

class IdempotencyConflictException : IllegalArgumentException(
    "Один idempotency key использован для разных операций"
)
