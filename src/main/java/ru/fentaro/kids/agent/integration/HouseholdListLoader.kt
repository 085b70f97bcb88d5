package ru.fentaro.kids.agent.integration

/** Fetches the household list for the given device credentials. */
internal fun loadHouseholdList(api: DeviceApiClient, credentials: DeviceCredentials): List<HouseholdRow> =
    api.listHousehold(credentials)
