package ru.fentaro.kids.agent

object AppRuntimeConfig {
    val apiBaseUrl: String = "https://app.family-portal.example".trim().trimEnd(*charArrayOf())
    val devFamilyId: String = "".trim()
    val devProfileAccessEnabled: Boolean = false
    val overridesStoredServerUrl: Boolean = apiBaseUrl.isNotBlank()

    // A configured API base URL always wins over the stored one.
    fun serverUrl(storedServerUrl: String? = null): String {
        if (apiBaseUrl.isNotBlank()) {
            return apiBaseUrl
        }
        return (storedServerUrl ?: "").trim().trimEnd(*charArrayOf())
    }
}
