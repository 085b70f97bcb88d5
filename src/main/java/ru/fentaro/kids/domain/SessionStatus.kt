/*
 * Life-cycle states of a GameSession; GameSessionEngine moves sessions between them.
 */
package ru.fentaro.kids.domain

enum class SessionStatus { RESERVED, ACTIVE, PAUSED, COMPLETED, CANCELLED, EXPIRED }
