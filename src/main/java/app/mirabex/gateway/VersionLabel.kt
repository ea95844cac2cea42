package app.mirabex.gateway

import android.content.Context

/** "Version <name> (<code>)" of the installed package, shown on the list and settings screens. */
fun installedVersionLabel(context: Context): String {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    return "Version ${info.versionName} (${info.longVersionCode})"
}
