/*
 * Builds a snapshot of launchable installed apps for an app-control screen, split into
 * controllable and protected lists, and can start an app by package name. load first gathers two
 * maps from intent queries, protected packages and recommended packages, each mapping a package to
 * a category tag. It hands the protected keys to ApplicationControlPolicy, then turns launcher
 * activities into candidates. Each enabled candidate is tagged with a protection reason or an
 * allowed reason. Both maps and the policy are rebuilt on every call, and any exception turns into
 * an empty snapshot that carries the error message.
 */
package ru.fentaro.kids.agent.platform.applications

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import android.telecom.TelecomManager
import ru.fentaro.kids.domain.ApplicationCandidate
import ru.fentaro.kids.domain.ApplicationControlPolicy

class InstalledApplicationsRepository(
    private val context: Context,
) {
    private val packageManager = context.packageManager

    fun load(): ApplicationsSnapshot = runCatching {
        val protectedPackages = resolveProtectedPackages()
        val recommendedPackages = resolveRecommendedPackages()
        val policy = ApplicationControlPolicy(
            ownPackageName = context.packageName,
            protectedPackages = protectedPackages.keys,
        )
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Only activities answering the launcher intent become candidates, so apps with no
        // launcher entry never appear in either list.
        val launcherActivities = queryActivities(launcherIntent)

        // A package with several launcher activities keeps only its first entry.
        // visibleCount counts these deduplicated candidates, including disabled ones
        // that are dropped later.
        val launcherCandidates = launcherActivities
            .mapNotNull { resolveInfo ->
                val activityInfo = resolveInfo.activityInfo ?: return@mapNotNull null
                // Entries missing activity or application info are skipped rather than failing the
                // whole load.
                val applicationInfo = activityInfo.applicationInfo ?: return@mapNotNull null
                // A blank label falls back to the package name, so every item has a sortable,
                // non-empty label.
                val label = resolveInfo.loadLabel(packageManager).toString().ifBlank { applicationInfo.packageName }
                ApplicationCandidate(
                    packageName = applicationInfo.packageName,
                    label = label,
                    isLaunchable = true,
                    isEnabled = applicationInfo.enabled && activityInfo.enabled,
                ) to applicationInfo
            }
            .distinctBy { it.first.packageName }

        val applications = launcherCandidates.mapNotNull { (candidate, applicationInfo) ->
            val eligibility = policy.evaluate(candidate)
            // Disabled candidates are omitted from both lists, though they still count toward
            // visibleCount.
            if (!candidate.isEnabled) {
                null
            } else {
                // A package the policy rejects takes its tag from the protected map, or "SYSTEM"
                // when the map has none. recommendedMode and recommendationReason are set only for
                // controllable packages. For example, a controllable app found as a camera handler
                // gets "ALLOWED" and "CAMERA".
                InstalledApplicationItem(
                    packageName = candidate.packageName,
                    label = candidate.label,
                    isSystemApplication = applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                    protectionReason = if (eligibility.controllable) null else protectedPackages[candidate.packageName] ?: "SYSTEM",
                    recommendedMode = recommendedPackages
                        .takeIf { eligibility.controllable && candidate.packageName in it }
                        ?.let { "ALLOWED" },
                    recommendationReason = if (eligibility.controllable) recommendedPackages[candidate.packageName] else null,
                )
            }
        }.sortedBy { it.label.lowercase() }

        // Controllable applications and protected ones are reported separately
        val controllableApplications = applications.filter { it.protectionReason == null }
        // Because the split uses protectionReason, excludedCount always equals this
        // list's size.
        val protectedApplications = applications.filter { it.protectionReason != null }

        ApplicationsSnapshot(
            applications = controllableApplications,
            protectedApplications = protectedApplications,
            visibleCount = launcherCandidates.size,
            excludedCount = protectedApplications.size,
        )
    }.getOrElse { throwable ->
        ApplicationsSnapshot(
            applications = emptyList(),
            visibleCount = 0,
            excludedCount = 0,
            errorMessage = throwable.message ?: throwable::class.java.simpleName,
        )
    }

    /**
     * Returns false when the package has no launch intent, since requireNotNull throws, or when
     * startActivity throws. NEW_TASK is added because starting an activity from a non-Activity
     * context requires it.
     */
    fun launch(packageName: String): Boolean = runCatching {
        val launchIntent = requireNotNull(packageManager.getLaunchIntentForPackage(packageName)) {
            "У приложения нет запускаемой Activity"
        }
        context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess

    /**
     * The fixed entries are inserted first, and every later source uses putIfAbsent, so the first
     * tag a package receives wins. For example, a home app that also answers ACTION_DIAL stays
     * "HOME".
     */
    private fun resolveProtectedPackages(): Map<String, String> = buildMap {
        put(context.packageName, "SELF")
        put("com.android.settings", "SETTINGS")
        put("com.android.systemui", "SYSTEM_UI")
        put("com.android.permissioncontroller", "PERMISSIONS")
        put("com.google.android.permissioncontroller", "PERMISSIONS")
        queryActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            .mapNotNull { it.activityInfo?.packageName }
            .forEach { putIfAbsent(it, "HOME") }
        queryActivities(Intent(Intent.ACTION_DIAL))
            .mapNotNull { it.activityInfo?.packageName }
            .forEach { putIfAbsent(it, "DIALER") }
        context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage?.let {
            putIfAbsent(it, "DIALER")
        }
        Telephony.Sms.getDefaultSmsPackage(context)?.let { putIfAbsent(it, "MESSAGING") }
        // Any app that can send to an smsto: URI is also tagged MESSAGING, not only the default
        // SMS app.
        queryActivities(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")))
            .mapNotNull { it.activityInfo?.packageName }
            .forEach { putIfAbsent(it, "MESSAGING") }
        listOf(
            Intent(AlarmClock.ACTION_SHOW_ALARMS),
            Intent(AlarmClock.ACTION_SET_ALARM),
            Intent(AlarmClock.ACTION_SET_TIMER),
        ).flatMap(::queryActivities)
            .mapNotNull { it.activityInfo?.packageName }
            .forEach { putIfAbsent(it, "CLOCK") }
    }

    /**
     * Category order decides ties. A package that handles both image capture and document picking
     * stays "CAMERA".
     */
    private fun resolveRecommendedPackages(): Map<String, String> = buildMap {
        listOf(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            Intent(MediaStore.ACTION_VIDEO_CAPTURE),
        ).flatMap(::queryActivities)
            .mapNotNull { it.activityInfo?.packageName }
            .forEach { putIfAbsent(it, "CAMERA") }
        listOf(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR),
            Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI),
        ).flatMap(::queryActivities)
            .mapNotNull { it.activityInfo?.packageName }
            .forEach { putIfAbsent(it, "CALENDAR") }
        listOf(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CONTACTS),
            Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
        ).flatMap(::queryActivities)
            .mapNotNull { it.activityInfo?.packageName }
            .forEach { putIfAbsent(it, "CONTACTS") }
        listOf(
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
        ).flatMap(::queryActivities)
            .mapNotNull { it.activityInfo?.packageName }
            .forEach { putIfAbsent(it, "FILES") }
    }

    /**
     * MATCH_ALL asks the platform not to filter the results. From API 33 the flags must be wrapped
     * in ResolveInfoFlags, and older releases use the deprecated int overload.
     */
    private fun queryActivities(intent: Intent): List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.queryIntentActivities(
            intent,
            PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong()),
        )
    } else {
        @Suppress("DEPRECATION")
        packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
    }
}
