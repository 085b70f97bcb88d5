/*
 * One task occurrence as held on the device; DeviceTaskProjection rewrites its status and
 * rejectionComment.
 */
package ru.fentaro.kids.agent.integration

data class DeviceTaskOccurrence(
    val id: String,
    val title: String,
    val dueDate: String,
    val rewardStars: Int,
    val requiresApproval: Boolean,
    val status: String,
    val rejectionComment: String?,
)
