package app.mirabex.gateway

/**
 * The app counts as the dialer when it holds the dialer role or Telecom names it as the
 * default dialer; either one is enough.
 */
fun dialerRoleHeld(packageName: String, systemDefaultDialer: String?, appRoleDialer: Boolean): Boolean =
    appRoleDialer || systemDefaultDialer == packageName
