package expo.modules.callerid

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Best-effort launchers for OEM autostart and system battery/app settings
 * screens, which do not exist on every device.
 */
object OemSettings {

    /** True on the OEM families where an autostart screen is known to exist. */
    fun hasKnownAutoStartScreen(): Boolean {
        val maker = Build.MANUFACTURER.lowercase()
        return listOf(
            "xiaomi", "redmi", "poco", "oppo", "realme", "vivo", "iqoo", "huawei",
            "honor", "samsung",
        ).any { maker.contains(it) }
    }

    /** Opens the OEM's autostart screen when one is known, else app settings. */
    fun openAutoStartSettings(context: Context): Boolean {
        for ((pkg, cls) in autoStartComponents) {
            val intent = Intent().apply {
                component = ComponentName(pkg, cls)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (context.packageManager.resolveActivity(intent, 0) != null) {
                if (runCatching { context.startActivity(intent) }.isSuccess) return true
            }
        }
        openAppSettings(context)
        return false
    }

    /** The system battery-optimization list, falling back to the app page. */
    fun openBatteryOptimisation(context: Context) {
        val request = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(request) }.onFailure {
            openAppSettings(context)
        }
    }

    /** The App Info page. */
    fun openAppSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    /** Manufacturer, model and Android version. */
    fun deviceLabel(): String =
        "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"

    // Known OEM autostart screens, tried in order.
    private val autoStartComponents = listOf(
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
        "com.vivo.permissionmanager" to
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        "com.huawei.systemmanager" to
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to
            "com.huawei.systemmanager.optimize.process.ProtectActivity",
        "com.samsung.android.lool" to
            "com.samsung.android.sm.battery.ui.setting.AppPowerManagementActivity",
        "com.samsung.android.lool" to
            "com.samsung.android.sm.battery.ui.BatteryActivity",
        "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
    )
}
