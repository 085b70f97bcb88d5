/*
 * Three enum constants whose ordinals follow the order XIAOMI, HUAWEI, OTHER.
 */
package ru.fentaro.kids.domain

enum class OemFamily { XIAOMI, HUAWEI, OTHER }
