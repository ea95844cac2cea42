package app.mirabex.gateway

/**
 * Shown callers use "in"/"out" for direction and "sms"/"mms" for channel; createdAt is in epoch
 * milliseconds.
 */
data class InboxMessage(
    val id: Long,
    val address: String,
    val body: String,
    val direction: String,
    val channel: String,
    val createdAt: Long,
    val mediaPath: String? = null,
)
