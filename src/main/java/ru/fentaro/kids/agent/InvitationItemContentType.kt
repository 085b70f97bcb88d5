/*
 * Turns a per-item content-type function into an index-based one.
 */
package ru.fentaro.kids.agent

internal class InvitationItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
