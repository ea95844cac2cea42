package app.mirabex.gateway

import android.content.Context

/** Durable uplink: inbound messages and delivery reports queue locally and are flushed
 *  to the API when it is reachable.
 *   • INBOUND: each queued message is uploaded; on failure it is saved back to the
 *     [InboundStore], except when the server answered with a 4xx status, which drops it.
 *   • DELIVERY REPORT: each queued report is uploaded and dropped on success. Reports
 *     for "reply:"/"local:" server ids, and those the server answers with 404/409,
 *     are dropped too; the rest stay queued.
 *  Both flushes throw while something is left pending. */
object SmsUplink {

  /**
   * Each receiver starts its own flush thread; this lock stops two flushes from uploading the same
   * batch.
   */
  private val reportGate = Any() // serializes report flushes
  private fun client(context: Context): ApiClient? {
    val server = Prefs.read(context, "server")
    val token = Prefs.read(context, "token")
    if (server.isBlank() || token.isBlank()) return null
    return ApiClient(server, token, 4000, 6000)
  }

  /** Drain the durable inbound queue. Throws when an upload was attempted and failed
   *  (connection, timeout, or a non-4xx status); those messages are saved back for a
   *  later attempt. A 4xx answer drops the message. */
  fun flushInbound(context: Context) {
    // The store is emptied here, so every row must either upload or be saved back.
    val rows = InboundStore.drain(context)
    if (rows.isEmpty()) return
    val api = client(context)
    // With no server or token set, every row is saved back unsent.
    if (api == null) { rows.forEach { InboundStore.save(context, it.from, it.body, it.channel, it.mediaPath) }; return }
    val retry = ArrayList<PendingInbound>()
    for (row in rows) try { api.inbound(row.from, row.body, row.channel, row.mediaPath) }
    catch (e: Exception) {
      val msg = e.message.orEmpty()
      // Matches messages like "... returned 404"; the server rejected the row, so a retry would
      // fail the same way.
      if (!msg.contains(" returned 4")) retry.add(row) // replayable; 4xx is dropped
    }
    retry.forEach { InboundStore.save(context, it.from, it.body, it.channel, it.mediaPath) }
    // Rows are saved back before this throws, so none are lost.
    if (retry.isNotEmpty()) {
      throw IllegalStateException("Inbound upload still pending (${retry.size})")
    }
  }

  fun flushReports(context: Context) {
    synchronized(reportGate) {
      val queueDb = QueueDb(context)
      val batch = queueDb.reports()
      if (batch.isEmpty()) { return }
      val api = client(context)
      var undelivered = false
      for (r in batch) {
        // Reports for local or reply server ids are never uploaded; drop them.
        if (r.serverId.startsWith("reply:") || r.serverId.startsWith("local:")) {
          queueDb.dropReport(r.id); continue
        }
        // Reply and local reports are still dropped when no client can be built.
        if (api == null) { undelivered = true; continue } // leave pending; retry later
        try {
          api.report(r.serverId, r.index, r.total, r.stage, r.error)
          queueDb.dropReport(r.id)
        } catch (e: Exception) {
          // 404/409: the server does not accept this id, so drop the report.
          val msg = e.message.orEmpty()
          // Any other failure keeps the report for a later flush.
          val phantom = msg.contains(" returned 404") || msg.contains(" returned 409")
          if (phantom) queueDb.dropReport(r.id) else undelivered = true
        }
      }
      // Thrown only after the whole batch is tried; reports that were sent are already dropped.
      if (undelivered) throw IllegalStateException("Delivery reports still pending")
    }
  }
}
