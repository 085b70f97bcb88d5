package ru.fentaro.kids.agent.persistence

import java.io.IOException
import ru.fentaro.kids.agent.integration.DeviceApiException

// Client errors other than timeout and rate limiting are permanent; everything else is retried.
internal fun scheduleReminderReactionShouldRetry(error: Throwable): Boolean =
    when (error) {
        is IOException -> true
        is DeviceApiException -> error.statusCode == null ||
            error.statusCode == 408 ||
            error.statusCode == 429 ||
            error.statusCode in 500..599
        else -> true
    }
