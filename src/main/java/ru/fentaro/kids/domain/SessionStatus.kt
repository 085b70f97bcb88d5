/*
 * Six session states; no transitions or behaviour are defined in this file.
 */
package ru.fentaro.kids.domain

enum class SessionStatus { RESERVED, ACTIVE, PAUSED, COMPLETED, CANCELLED, EXPIRED }
