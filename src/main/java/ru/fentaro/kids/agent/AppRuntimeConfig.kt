/*
 * The app's runtime settings. The server address is the one setting read from outside: the system
 * property API_BASE_URL_PROPERTY points the app at another server (a blank value lets the stored
 * address win); without it the built-in address stays.
 */
package ru.fentaro.kids.agent

object AppRuntimeConfig {
    const val API_BASE_URL_PROPERTY = "ru.fentaro.kids.agent.apiBaseUrl"

    val apiBaseUrl: String
        get() = System.getProperty(API_BASE_URL_PROPERTY, "https://app.family-portal.example").trim().trimEnd('/')
    val devFamilyId: String = BuildConfig.DEV_FAMILY_ID.trim()
    val devProfileAccessEnabled: Boolean = BuildConfig.ENABLE_DEV_PROFILE_ACCESS
    val overridesStoredServerUrl: Boolean get() = apiBaseUrl.isNotBlank()

    // A configured API base URL always wins over the stored one.
    fun serverUrl(storedServerUrl: String? = null): String {
        if (apiBaseUrl.isNotBlank()) {
            return apiBaseUrl
        }
        return (storedServerUrl ?: "").trim().trimEnd('/')
    }
}
