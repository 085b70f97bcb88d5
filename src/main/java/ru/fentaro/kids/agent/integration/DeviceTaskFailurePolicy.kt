/*
 * Sorts a task action error into a failure kind. API status codes select credential, not-found,
 * conflict or retryable server kinds, I/O errors count as offline, and anything else is permanent.
 */
package ru.fentaro.kids.agent.integration

import java.io.IOException

internal object DeviceTaskFailurePolicy {
    fun classify(error: Throwable): TaskActionFailureKind = when (error) {
        is DeviceApiException -> when (error.statusCode) {
            401 -> TaskActionFailureKind.CREDENTIAL
            404 -> TaskActionFailureKind.NOT_FOUND
            409 -> TaskActionFailureKind.CONFLICT
            408, 429 -> TaskActionFailureKind.RETRYABLE_SERVER
            else -> {
                val statusCode = error.statusCode
                // A null status code, or any unlisted code below 500 such as 400, is classed as
                // permanent.
                if (statusCode != null && statusCode >= 500) {
                    TaskActionFailureKind.RETRYABLE_SERVER
                } else {
                    TaskActionFailureKind.PERMANENT
                }
            }
        }
        is IOException -> TaskActionFailureKind.OFFLINE
        else -> TaskActionFailureKind.PERMANENT
    }
}
