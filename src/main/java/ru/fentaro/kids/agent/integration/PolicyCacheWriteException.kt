/*
 * Signals a failed policy cache write as an IllegalStateException.
 */
package ru.fentaro.kids.agent.integration

class PolicyCacheWriteException(message: String) : IllegalStateException(message)
