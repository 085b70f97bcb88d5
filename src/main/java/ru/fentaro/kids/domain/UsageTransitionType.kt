/*
 * The two transition kinds that the interval calculator pairs into intervals.
 */
package ru.fentaro.kids.domain

enum class UsageTransitionType { FOREGROUND, BACKGROUND }
