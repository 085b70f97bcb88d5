/*
 * Lists the three access modes: ALLOWED, PAID and BLOCKED.
 */
package ru.fentaro.kids.domain

enum class ApplicationAccessMode {
    ALLOWED,
    PAID,
    BLOCKED,
}
