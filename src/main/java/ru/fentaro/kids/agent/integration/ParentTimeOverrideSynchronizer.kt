/*
 * Fetches the active parent time override from the server and saves it locally, null included. The
 * result of saveActive is ignored, and JSON errors reach the caller.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context

import org.json.JSONException

import ru.fentaro.kids.agent.persistence.ParentTimeOverrideStore

object ParentTimeOverrideSynchronizer {
    @Throws(JSONException::class)
    fun synchronize(
        context: Context,
        api: DeviceApiClient,
        credentials: DeviceCredentials,
    ): ParentTimeOverride? {
        val store = ParentTimeOverrideStore(context.applicationContext)
        val override = api.readActiveParentTimeOverride(credentials)
        store.saveActive(override)
        return override
    }
}
