/*
 * One call record: two phone numbers, an optional job reference and a direct flag.
 */
package app.mirabex.gateway

data class RemoteCall(
    val id: String,
    val techNumber: String,
    val customerNumber: String,
    val jobRef: String?,
    val direct: Boolean = false
)
