/*
 * Checks an update download URL against fixed host prefixes and a path rule, and compares version
 * codes.
 */
package app.mirabex.gateway

fun allowedApkUrl(apkUrl: String): Boolean {
  val trimmed = apkUrl.trim()
  if (!trimmed.startsWith("https://www.sms-relay.example/") &&
    !trimmed.startsWith("https://sms-relay.example/")
  ) return false
  val path = trimmed.substringAfter("://")
    .substringAfter("/")
    .substringBefore("?")
    .substringBefore("#")
  // Query and fragment are stripped before this check, so a trailing query string does not block
  // the .apk suffix test.
  if (path.contains("..")) return false
  return path.startsWith("downloads/") && path.endsWith(".apk")
}

fun updateAvailable(installedVersionCode: Int, serverVersionCode: Int): Boolean =
  serverVersionCode > installedVersionCode
