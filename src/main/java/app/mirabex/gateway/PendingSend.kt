/*
 * Holds one queued outgoing message; media, sender and priority default to empty, empty and
 * "normal".
 */
package app.mirabex.gateway

data class PendingSend(
    val localId: Long,
    val serverId: String,
    val address: String,
    val body: String,
    val channel: String,
    val mediaUrls: List<String> = emptyList(),
    val from: String = "",
    val priority: String = "normal"
)
