/*
 * Keeps per-child onboarding progress in private shared preferences, with the main flow and the
 * intro tracked under separate keys derived from the child id. A missing key reads as 0, so a new
 * child is shown both flows. Marking a flow done writes 2, which the policy treats as complete.
 */
package ru.fentaro.kids.agent

import android.content.Context

internal class ChildOnboardingStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(CHILD_ONBOARDING_PREFERENCES, Context.MODE_PRIVATE)

    fun shouldShow(childId: String): Boolean {
        return ChildOnboardingPolicy.shouldShow(
            preferences.getInt(childOnboardingKey(childId), 0),
        )
    }

    fun shouldShowIntro(childId: String): Boolean {
        return ChildOnboardingPolicy.shouldShow(
            preferences.getInt(childOnboardingIntroKey(childId), 0),
        )
    }

    fun markIntroCompleted(childId: String): Boolean {
        return preferences
            .edit()
            .putInt(childOnboardingIntroKey(childId), CHILD_ONBOARDING_VERSION)
            .commit()
    }

    /**
     * Removes both keys in one commit, so both flows show again on the next check.
     */
    fun clear(childId: String): Boolean {
        return preferences
            .edit()
            .remove(childOnboardingKey(childId))
            .remove(childOnboardingIntroKey(childId))
            .commit()
    }

    fun markCompleted(childId: String): Boolean {
        return preferences
            .edit()
            .putInt(childOnboardingKey(childId), CHILD_ONBOARDING_VERSION)
            .commit()
    }
}
