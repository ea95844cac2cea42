/*
 * Carries one inbound message: sender, body, channel and optional media path.
 */
package app.mirabex.gateway

data class PendingInbound(
    val from: String,
    val body: String,
    val channel: String,
    val mediaPath: String?,
)
