/*
 * Phone-maker families that BackgroundDiagnosticsPolicy.classifyManufacturer tells apart.
 */
package ru.fentaro.kids.domain

enum class OemFamily { XIAOMI, HUAWEI, OTHER }
