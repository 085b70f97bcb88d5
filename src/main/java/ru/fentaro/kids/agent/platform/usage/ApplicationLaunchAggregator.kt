/*
 * Builds per-package daily launch counts and foreground time from usage events, and works out how
 * much of a purchased session is left. aggregateApplicationActivity sorts events by time and
 * tracks at most one foreground package. It clips each foreground span to the window and uses
 * durationOutsideIntervals to measure the part outside the exclusion intervals.
 * totalApplicationUsageSeconds sums the resulting entries. The two remaining-time helpers cap use
 * at the purchase and take the smallest of several estimates.
 */
package ru.fentaro.kids.agent.platform.usage

/**
 * Negative entries count as zero, and the Long sum is capped at Int.MAX_VALUE so that large totals
 * cannot wrap.
 */
fun totalApplicationUsageSeconds(applications: Iterable<DailyApplicationLaunch>): Int {
    val seconds = applications.sumOf { it.usedSeconds.coerceAtLeast(0).toLong() }
    return seconds.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

fun reconciledSessionRemainingMillis(
    purchasedSeconds: Int,
    baselineUsedSeconds: Int,
    measuredUsedSeconds: Int,
): Long {
    require(purchasedSeconds > 0) { "Купленное время должно быть положительным" }
    require(baselineUsedSeconds in 0..purchasedSeconds) { "Некорректная исходная трата" }
    require(measuredUsedSeconds >= 0) { "Фактическое использование не может быть отрицательным" }
    // Capping use at the purchase keeps the result non-negative. For example, 600 purchased, 200
    // baseline and 100 measured gives 300 used and 300000 ms left; 500 measured caps at 600 and
    // gives 0.
    val used = (baselineUsedSeconds.toLong() + measuredUsedSeconds).coerceAtMost(purchasedSeconds.toLong())
    return (purchasedSeconds.toLong() - used) * 1_000L
}

fun monotonicSessionRemainingMillis(
    measuredRemainingMillis: Long,
    persistedRemainingMillis: Long,
    runtimeRemainingMillis: Long? = null,
): Long {
    require(measuredRemainingMillis >= 0) { "Измеренный остаток не может быть отрицательным" }
    require(persistedRemainingMillis >= 0) { "Сохранённый остаток не может быть отрицательным" }
    require(runtimeRemainingMillis == null || runtimeRemainingMillis >= 0) {
        "Текущий остаток не может быть отрицательным"
    }
    // A missing runtime value becomes Long.MAX_VALUE so it never wins. For example, 50000, 40000
    // and null give 40000.
    return minOf(
        measuredRemainingMillis,
        minOf(persistedRemainingMillis, runtimeRemainingMillis ?: Long.MAX_VALUE),
    )
}

fun aggregateApplicationLaunches(
    events: List<ResumedApplicationEvent>,
    includedPackages: Set<String>,
): List<DailyApplicationLaunch> {
    val counts = linkedMapOf<String, Int>()
    var previousPackage: String? = null
    events
        .sortedBy { it.timestampMillis }
        .forEach { event ->
            val packageName = event.packageName.trim()
            if (packageName.isBlank()) return@forEach
            // A launch counts only when the package changes from the previous non-blank event, so
            // repeated resumes of one app count once.
            if (packageName != previousPackage && packageName in includedPackages) {
                counts[packageName] = counts.getOrDefault(packageName, 0) + 1
            }
            // This is updated even for packages that are not included, so the sequence A, B, A
            // counts A twice when B is excluded.
            previousPackage = packageName
        }
    return counts
        .map { (packageName, launches) ->
            DailyApplicationLaunch(packageName = packageName, launchCount = launches)
        }
        .sortedWith(compareByDescending<DailyApplicationLaunch> { it.launchCount }.thenBy { it.packageName })
}

fun aggregateApplicationActivity(
    events: List<ApplicationUsageEvent>,
    includedPackages: Set<String>,
    startMillis: Long,
    endMillis: Long,
    quotaExclusions: List<UsageExclusionInterval> = emptyList(),
): List<DailyApplicationLaunch> {
    require(endMillis >= startMillis) { "Некорректное окно активности" }
    val counts = linkedMapOf<String, Int>()
    val durations = linkedMapOf<String, Long>()
    val outsideQuotaDurations = linkedMapOf<String, Long>()
    var activePackage: String? = null
    var activeStart = startMillis

    // Clips the open span to the window and adds its length for included packages. It always
    // clears activePackage, even when the span is empty or the package is excluded.
    fun closeActive(endedAt: Long) {
        val packageName = activePackage ?: return
        // coerceIn relies on the check that endMillis is not before startMillis.
        val openedAt = activeStart.coerceIn(startMillis, endMillis)
        val closedAt = endedAt.coerceIn(startMillis, endMillis)
        if (packageName in includedPackages && closedAt > openedAt) {
            durations.merge(packageName, closedAt - openedAt, Long::plus)
            outsideQuotaDurations.merge(
                packageName,
                durationOutsideIntervals(openedAt, closedAt, quotaExclusions),
                Long::plus,
            )
        }
        activePackage = null
    }

    // Events after endMillis are skipped. Earlier events still set the active package, so an app
    // resumed before the window gains time from startMillis on.
    events
        .sortedBy { it.timestampMillis }
        .forEach { event ->
            if (event.timestampMillis > endMillis) return@forEach
            when (event.type) {
                ApplicationUsageEventType.RESUMED -> {
                    val packageName = event.packageName.trim()
                    // A repeated resume of the active package neither restarts its span nor counts
                    // a launch.
                    if (packageName.isBlank() || packageName == activePackage) return@forEach
                    closeActive(event.timestampMillis)
                    activePackage = packageName
                    activeStart = event.timestampMillis.coerceAtLeast(startMillis)
                    // A resume before startMillis counts time from startMillis but no launch.
                    if (packageName in includedPackages && event.timestampMillis >= startMillis) {
                        counts.merge(packageName, 1, Int::plus)
                    }
                }
                ApplicationUsageEventType.PAUSED -> {
                    // A pause from a different package is ignored, so a late pause of the previous
                    // app cannot cut the current span.
                    if (event.packageName.trim() == activePackage) closeActive(event.timestampMillis)
                }
                ApplicationUsageEventType.SCREEN_OFF,
                ApplicationUsageEventType.DEVICE_SHUTDOWN,
                -> closeActive(event.timestampMillis)
            }
        }
    // Time for an app still open at the end is counted up to endMillis.
    closeActive(endMillis)

    // The union of keys keeps packages that have time but no launch in the window, and packages
    // that have launches but no time. Milliseconds are truncated, so 1999 ms gives 1 s.
    return (counts.keys + durations.keys)
        .map { packageName ->
            DailyApplicationLaunch(
                packageName = packageName,
                launchCount = counts[packageName] ?: 0,
                usedSeconds = ((durations[packageName] ?: 0L) / 1_000L)
                    .coerceAtMost(Int.MAX_VALUE.toLong())
                    .toInt(),
                usedOutsideControlSeconds = ((outsideQuotaDurations[packageName] ?: 0L) / 1_000L)
                    .coerceAtMost(Int.MAX_VALUE.toLong())
                    .toInt(),
            )
        }
        .sortedWith(
            compareByDescending<DailyApplicationLaunch> { it.usedSeconds }
                .thenByDescending { it.launchCount }
                .thenBy { it.packageName },
        )
}

/** Milliseconds between [startMillis] and [endMillis] not covered by any of the merged [exclusions]. */
fun durationOutsideIntervals(
    startMillis: Long,
    endMillis: Long,
    exclusions: List<UsageExclusionInterval>,
): Long {
    if (endMillis <= startMillis) return 0L
    // Exclusions are clipped to the range, empty ones are dropped, and the rest are sorted and
    // merged; touching intervals also merge. For example, range 0..10000 with exclusions
    // 2000..5000 and 4000..6000 merges to 2000..6000 and returns 6000.
    val merged = exclusions
        .asSequence()
        .map { maxOf(startMillis, it.startMillis) to minOf(endMillis, it.endMillis) }
        .filter { (start, end) -> end > start }
        .sortedBy { it.first }
        .fold(mutableListOf<Pair<Long, Long>>()) { acc, interval ->
            val last = acc.lastOrNull()
            if (last == null || interval.first > last.second) {
                acc.add(interval)
            } else if (interval.second > last.second) {
                acc[acc.lastIndex] = last.first to interval.second
            }
            acc
        }
    val excluded = merged.sumOf { (start, end) -> end - start }
    return (endMillis - startMillis - excluded).coerceAtLeast(0L)
}
