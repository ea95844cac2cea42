/*
 * One release: a version name, a version code and an APK URL.
 */
package app.mirabex.gateway

data class RemoteAppRelease(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String
)
