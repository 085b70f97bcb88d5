/*
 * Turns an asynchronous Play services Task into a blocking call with a short timeout, raising a
 * separate exception for timeout, cancellation and failure.
 */
package ru.fentaro.kids.agent.integration

import com.google.android.gms.tasks.Task

import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The default one-second wait stops a slow registration from holding up the caller for long.
 */
const val PUSH_REGISTRATION_TIMEOUT_SECONDS: Long = 1L

// Blocks the calling thread until the task completes or the timeout elapses.
fun <T> awaitPushTask(
    task: Task<T>,
    timeout: Long = PUSH_REGISTRATION_TIMEOUT_SECONDS,
    unit: TimeUnit = TimeUnit.SECONDS,
): T {
    val latch = CountDownLatch(1)
    // Runnable::run runs the listener on whichever thread completes the task, so the latch opens
    // without help from the waiting thread.
    task.addOnCompleteListener(Runnable::run) { latch.countDown() }
    if (!latch.await(timeout, unit)) {
        throw TimeoutException("Push registration timed out")
    }
    if (task.isCanceled) {
        throw CancellationException("Push registration was cancelled")
    }
    task.exception?.let { throw ExecutionException(it) }
    return task.result
}
