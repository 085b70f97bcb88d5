/*
 * Sorts failed task actions into kinds and derives from each kind whether to retry or to
 * reconcile.
 */
package ru.fentaro.kids.agent.integration

enum class TaskActionFailureKind {
    OFFLINE,
    RETRYABLE_SERVER,
    CREDENTIAL,
    NOT_FOUND,
    CONFLICT,
    PERMANENT;

    /**
     * Only OFFLINE and RETRYABLE_SERVER still allow an automatic retry.
     */
    val blocksAutomaticRetry: Boolean get() = this in setOf(CREDENTIAL, NOT_FOUND, CONFLICT, PERMANENT)
    val canReconcileAfterRefresh: Boolean get() = this in setOf(NOT_FOUND, CONFLICT, PERMANENT)
}
