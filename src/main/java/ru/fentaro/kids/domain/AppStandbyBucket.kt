/*
 * Standby buckets; only RARE and RESTRICTED turn into background risks.
 */
package ru.fentaro.kids.domain

enum class AppStandbyBucket {
    ACTIVE,
    WORKING_SET,
    FREQUENT,
    RARE,
    RESTRICTED,
    UNKNOWN,
}
