/*
 * The three actions a child application sheet can offer.
 */
package ru.fentaro.kids.agent.integration

enum class ChildApplicationSheetAction {
    BUY,
    PLAY,
    REFUND,
}
