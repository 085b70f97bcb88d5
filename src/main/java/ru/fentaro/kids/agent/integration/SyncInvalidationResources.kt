/*
 * Turns the payload's resource list into a set: "[\"tasks\", \"wallet\"]" gives {tasks, wallet},
 * while null or "[]" gives an empty set.
 */
package ru.fentaro.kids.agent.integration

internal fun parseSyncInvalidationResources(rawResources: String?): Set<String> =
    rawResources
        ?.removeSurrounding("[", "]")
        ?.split(',')
        ?.map { it.trim().removeSurrounding("\"") }
        ?.filter(String::isNotBlank)
        ?.toSet()
        ?: emptySet()
