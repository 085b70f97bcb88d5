/*
 * Trampoline for parent notifications: it stores the target path in the relay, brings MainActivity
 * forward, and finishes without a screen of its own.
 */
package ru.fentaro.kids.agent.integration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ru.fentaro.kids.agent.MainActivity

class ParentNotificationOpenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val destination = parentNotificationDestination(intent.getStringExtra("parent_notification_url"))
            ?: DEFAULT_PARENT_NOTIFICATION_URL
        // The path is offered before the start so it is waiting when MainActivity consumes the
        // relay.
        ParentNotificationLaunchRelay.offer(destination)
        startActivity(
            Intent(this, MainActivity::class.java)
                .setAction("ru.fentaro.kids.agent.action.OPEN_PARENT_NOTIFICATION")
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                ),
        )
        finish()
    }
}
