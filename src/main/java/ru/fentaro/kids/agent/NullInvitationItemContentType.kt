/*
 * Content-type function that maps every item to null.
 */
package ru.fentaro.kids.agent

internal object NullInvitationItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
