/*
 * Enumerates the three actions that can be taken on a restricted application.
 */
package ru.fentaro.kids.agent.integration

enum class RestrictedApplicationAction { PURCHASE, START_RESERVED, RESUME_ACTIVE }
