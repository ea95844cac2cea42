package app.mirabex.gateway

/**
 * Only subscriptionId is always present; the other fields may be unknown for a line.
 */
data class SimLine(
  val subscriptionId: Int,
  val phoneNumber: String?,
  val slotIndex: Int?,
  val carrierName: String?,
  val displayName: String?,
)
