/*
 * InstalledApplicationsRepository over the host's PackageManager: one item per launcher package,
 * disabled ones counted but not listed, protected and recommended tags in their order of
 * precedence, sorted by label.
 */
package ru.fentaro.kids.agent.platform

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fentaro.kids.agent.platform.applications.ApplicationsSnapshot
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationItem
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationsRepository

/**
 * Registers launcher, home, dialer and camera-capture answers on the shadow PackageManager, then
 * compares one load() against a full expected ApplicationsSnapshot. The test checks at once the
 * grouping by package, the label fallback, the tags and the sort order. A second test checks
 * launch() for a package with no launch activity.
 */
@RunWith(RobolectricTestRunner::class)
class InstalledApplicationsRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the package manager, used to register answers for each intent.
     */
    private val packages = shadowOf(context.packageManager)

    /**
     * An empty default label lets the blank-label case fall back to the package name, and system
     * sets FLAG_SYSTEM.
     */
    private fun activity(packageName: String, label: String = "", enabled: Boolean = true, system: Boolean = false) =
        ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply {
                this.packageName = packageName
                name = "$packageName.Main"
                applicationInfo = ApplicationInfo().apply {
                    this.packageName = packageName
                    this.enabled = enabled
                    flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
                }
            }
        }

    /**
     * The resolve infos registered here are what the repository sees for this intent.
     */
    private fun answer(intent: Intent, vararg activities: ResolveInfo) =
        packages.addResolveInfoForIntent(intent, activities.toList())

    @Test
    fun listsLauncherApplicationsWithTheirTagsAndCounts() {
        // Eight launcher entries over seven packages: camera appears twice, the first as a system
        // app, and one package is disabled.
        answer(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            activity("com.example.zoo", "zoo"),
            activity("com.example.camera", "Камера", system = true),
            activity("com.example.camera", "Камера 2"),
            activity("com.example.dialer", "Звонки"),
            activity("com.example.launcher", "Лаунчер"),
            activity("com.example.off", "Выключено", enabled = false),
            activity("com.example.blank"),
            activity(context.packageName, "ВремяДел"),
        )
        // The launcher package answers HOME, which gives it the HOME protection reason.
        answer(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), activity("com.example.launcher"))
        // The launcher also answers DIAL but stays HOME, so HOME takes precedence over DIALER.
        answer(Intent(Intent.ACTION_DIAL), activity("com.example.dialer"), activity("com.example.launcher"))
        // The dialer also answers image capture but stays protected as DIALER, so protection wins
        // over the camera recommendation.
        answer(Intent(MediaStore.ACTION_IMAGE_CAPTURE), activity("com.example.camera"), activity("com.example.dialer"))

        // Builds a non-system item with no tags.
        val item = { name: String, label: String -> InstalledApplicationItem(name, label, isSystemApplication = false) }
        // Both lists are sorted by label: "com.example.blank" < "zoo" < "Камера", and "ВремяДел" <
        // "Звонки" < "Лаунчер". Camera keeps the first entry's label and system flag. visibleCount
        // is 7, one per distinct launcher package.
        assertEquals(
            ApplicationsSnapshot(
                applications = listOf(
                    item("com.example.blank", "com.example.blank"),
                    item("com.example.zoo", "zoo"),
                    InstalledApplicationItem("com.example.camera", "Камера", true, recommendedMode = "ALLOWED", recommendationReason = "CAMERA"),
                ),
                protectedApplications = listOf(
                    item(context.packageName, "ВремяДел").copy(protectionReason = "SELF"),
                    item("com.example.dialer", "Звонки").copy(protectionReason = "DIALER"),
                    item("com.example.launcher", "Лаунчер").copy(protectionReason = "HOME"),
                ),
                visibleCount = 7,
                excludedCount = 3,
            ),
            InstalledApplicationsRepository(context).load(),
        )
    }

    @Test
    fun applicationWithoutLaunchActivityIsNotLaunched() {
        // launch returns false when no launch activity resolves.
        assertFalse(InstalledApplicationsRepository(context).launch("com.example.absent"))
    }
}
