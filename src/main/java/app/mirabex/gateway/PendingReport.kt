/*
 * Groups a report's ids, part index and total, stage and optional error.
 */
package app.mirabex.gateway

data class PendingReport(
    val id: Long,
    val serverId: String,
    val index: Int,
    val total: Int,
    val stage: String,
    val error: String?,
)
