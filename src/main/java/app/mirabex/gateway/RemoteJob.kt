package app.mirabex.gateway

/**
 * Media, sender and priority take these defaults when a job leaves them out.
 */
data class RemoteJob(
  val id: String,
  val to: String,
  val body: String,
  val channel: String,
  val mediaUrls: List<String> = emptyList(),
  val from: String = "",
  val priority: String = "normal",
)
