/*
 * Host stand-in (not the app's code): Settings.Global.BOOT_COUNT, which a device sets on every boot
 * and Robolectric leaves absent. The policy store's control lease reads it. The tests and the start
 * call install() on the freshly created host; the app's code never does.
 */
package stubs.host

import android.content.Context
import android.provider.Settings

object BootCount {
    fun install(context: Context, bootCount: Int = 1) {
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, bootCount)
    }
}
