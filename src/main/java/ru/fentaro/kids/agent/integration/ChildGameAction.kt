/*
 * Lists the actions a game card can offer, with NONE meaning none.
 */
package ru.fentaro.kids.agent.integration

enum class ChildGameAction {
    PURCHASE,
    START,
    OPEN,
    NONE,
}
