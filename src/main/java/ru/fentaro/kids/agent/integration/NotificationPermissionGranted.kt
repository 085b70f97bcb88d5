/*
 * Below Android 13 no runtime grant exists, so notifications count as allowed. From 13 on, the
 * POST_NOTIFICATIONS grant is checked.
 */
package ru.fentaro.kids.agent.integration

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

internal fun notificationPermissionGranted(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
