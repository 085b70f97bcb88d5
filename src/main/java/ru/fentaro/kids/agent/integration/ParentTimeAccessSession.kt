/*
 * Holds the PIN of a parent settings session; data-class equality compares it.
 */
package ru.fentaro.kids.agent.integration

data class ParentTimeAccessSession(internal val pin: String)
