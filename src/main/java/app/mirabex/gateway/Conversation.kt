package app.mirabex.gateway

/**
 * One row of the conversation list: the newest message of an address. lastDirection is "in" or
 * "out"; lastAt is epoch milliseconds.
 */
data class Conversation(
    val address: String,
    val lastBody: String,
    val lastDirection: String,
    val lastAt: Long,
)
