/*
 * Turns a per-item key function into an index-based one.
 */
package ru.fentaro.kids.agent

private class InvitationItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
