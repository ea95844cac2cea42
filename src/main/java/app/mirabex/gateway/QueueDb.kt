/*
 * Keeps three SQLite tables: a queue of outgoing send jobs, an outbox of per-part stage reports
 * keyed by server id, and a message log shown as conversations. Every public method runs its
 * database work inside sync, one lock on this helper instance, so a read followed by a write, such
 * as remember's lookup then insert, is never interleaved with another call. A job is stored or
 * refreshed by remember with handed = 0, returned by unsent with high priority first, and dropped
 * from unsent once markHanded sets handed = 1. Reports are appended by enqueueReport, read oldest
 * first by reports and removed one at a time by dropReport. Message addresses always pass through
 * normalizeAddress on the way in and out, and job media links are kept as a JSON array via
 * encodeMediaUrls and decodeMediaUrls.
 */
package app.mirabex.gateway

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray

/**
 * Version 5 must match the last step in onUpgrade: raising it without a matching step leaves
 * existing installs on the old schema.
 */
class QueueDb(context: Context) : SQLiteOpenHelper(context.applicationContext, "mirabex.db", null, 5) {
    /**
     * Runs only on a fresh install and builds the version-5 schema directly, so a new column has
     * to be added both here and as an onUpgrade step.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // server_id is unique, so remember's lookup by server id finds at most one job row; handed
        // holds 0 or 1.
        db.execSQL(
            """
            create table jobs (
              local_id integer primary key autoincrement,
              server_id text unique not null,
              address text not null,
              body text not null,
              channel text not null,
              handed integer not null,
              media_json text not null default '[]',
              from_address text not null default '',
              priority text not null default 'normal'
            )
            """.trimIndent(),
        )
        // Has no uniqueness rule: each enqueueReport call adds a row, even for a repeated server
        // id, part and stage.
        db.execSQL(
            """
            create table outbox (
              id integer primary key autoincrement,
              server_id text not null,
              part_index integer not null,
              parts_total integer not null,
              stage text not null,
              error text
            )
            """.trimIndent(),
        )
        createMessages(db)
    }

    /**
     * Steps add up: a version-1 database runs all four blocks in order, while a version-3 database
     * runs only the < 4 and < 5 blocks.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            createMessages(db)
        }
        if (oldVersion < 3) {
            // runCatching lets the upgrade go on when the column already exists; for example, from
            // version 1 the < 2 step creates messages with media_path, so this alter fails
            // quietly.
            runCatching { db.execSQL("alter table messages add column media_path text") }
        }
        if (oldVersion < 4) {
            runCatching {
                // The default fills existing rows with '[]', which decodeMediaUrls reads as no
                // media.
                db.execSQL("alter table jobs add column media_json text not null default '[]'")
            }
        }
        if (oldVersion < 5) {
            runCatching {
                // Older queued jobs get an empty sender here and normal priority in the next step.
                db.execSQL("alter table jobs add column from_address text not null default ''")
            }
            runCatching {
                db.execSQL("alter table jobs add column priority text not null default 'normal'")
            }
        }
    }

    // The message store. Created on install AND on upgrade so old databases get it too.
    private fun createMessages(db: SQLiteDatabase) {
        db.execSQL(
            """
            create table if not exists messages (
              id integer primary key autoincrement,
              address text not null,
              body text not null,
              direction text not null,
              channel text not null,
              created_at integer not null,
              media_path text
            )
            """.trimIndent(),
        )
        // Serves messagesFor's address filter and its ordering, and the per-address max lookups in
        // conversations.
        db.execSQL("create index if not exists messages_address_created on messages(address, created_at)")
    }

    // Record a send so a queued message survives an app/process restart. `handed` marks
    // rows that have already been passed on. mediaUrls are the attached media links
    // (empty otherwise). "otp" priority is stored as "high".
    fun remember(
        serverId: String,
        address: String,
        body: String,
        channel: String,
        mediaUrls: List<String> = emptyList(),
        from: String = "",
        priority: String = "normal",
    ): Long = sync {
        val json = encodeMediaUrls(mediaUrls)
        // Only "high" or "otp", in any case, map to high; for example, "OTP" becomes "high" and
        // "urgent" becomes "normal".
        val p = if (priority.equals("high", ignoreCase = true) || priority.equals("otp", ignoreCase = true)) "high" else "normal"
        val f = from.trim()
        // The lookup and the later write happen under the same lock, so two remember calls for one
        // server id cannot both take the insert branch.
        val existing = localIdFor(serverId)
        if (existing != null) {
            // Already known: refresh the row rather than double-queuing.
            val values = ContentValues().apply {
                put("address", address)
                put("body", body)
                put("channel", channel)
                put("media_json", json)
                put("from_address", f)
                put("priority", p)
                // Resetting handed puts a refreshed job back into unsent, even if it had already
                // been marked handed.
                put("handed", 0)
            }
            writableDatabase.update("jobs", values, "local_id = ?", arrayOf(existing.toString()))
            // Returns the existing local id, not update's row count, so callers get the same id
            // for a repeated server id.
            existing
        } else {
            val values = ContentValues().apply {
                put("server_id", serverId)
                put("address", address)
                put("body", body)
                put("channel", channel)
                put("media_json", json)
                put("from_address", f)
                put("priority", p)
                put("handed", 0)
            }
            // Returns the new local_id, or -1 if the insert fails.
            writableDatabase.insert("jobs", null, values)
        }
    }

    fun unsent(): List<PendingSend> = sync {
        // High priority comes first, then insertion order; for example, normal id 1, normal id 2
        // and high id 3 come back as 3, 1, 2.
        readableDatabase.rawQuery(
            """
            select local_id, server_id, address, body, channel, media_json, from_address, priority
            from jobs
            where handed = 0
            order by case when lower(priority) = 'high' then 0 else 1 end, local_id asc
            """.trimIndent(),
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // A null media_json is read as an empty array, which gives no media.
                    val media = if (cursor.isNull(5)) "[]" else cursor.getString(5)
                    val from = if (cursor.columnCount > 6 && !cursor.isNull(6)) cursor.getString(6) else ""
                    val prio = if (cursor.columnCount > 7 && !cursor.isNull(7)) cursor.getString(7) else "normal"
                    // The stored priority is folded again to "high" or "normal", so any other
                    // value reads as normal.
                    add(
                        PendingSend(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            decodeMediaUrls(media),
                            from,
                            if (prio.equals("high", ignoreCase = true)) "high" else "normal",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Returns 1 when the job exists and 0 otherwise; the row is kept and is only left out of
     * unsent.
     */
    fun markHanded(localId: Long): Int = sync {
        val values = ContentValues().apply { put("handed", 1) }
        writableDatabase.update("jobs", values, "local_id = ?", arrayOf(localId.toString()))
    }

    /**
     * A null error is stored as SQL null; returns the new outbox id, or -1 if the insert fails.
     */
    fun enqueueReport(serverId: String, index: Int, total: Int, stage: String, error: String?): Long = sync {
        val values = ContentValues().apply {
            put("server_id", serverId)
            put("part_index", index)
            put("parts_total", total)
            put("stage", stage)
            put("error", error)
        }
        writableDatabase.insert("outbox", null, values)
    }

    fun reports(): List<PendingReport> = sync {
        // The positional reads 0 to 5 depend on the table's column order: id, server_id,
        // part_index, parts_total, stage, error.
        readableDatabase.query("outbox", null, null, null, null, null, "id asc").use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(PendingReport(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4), if (cursor.isNull(5)) null else cursor.getString(5)))
                }
            }
        }
    }

    /**
     * Returns the number of rows deleted, which is 0 when the id is already gone, so a repeated
     * drop changes nothing.
     */
    fun dropReport(id: Long): Int = sync {
        writableDatabase.delete("outbox", "id = ?", arrayOf(id.toString()))
    }

    /**
     * This method, serverId and addressFor each read one column of the job row by local id and
     * return null when no such row exists.
     */
    fun channelFor(localId: Long): String? = sync {
        readableDatabase.query("jobs", arrayOf("channel"), "local_id = ?", arrayOf(localId.toString()), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    fun serverId(localId: Long): String? = sync {
        readableDatabase.query("jobs", arrayOf("server_id"), "local_id = ?", arrayOf(localId.toString()), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    fun addressFor(localId: Long): String? = sync {
        readableDatabase.query("jobs", arrayOf("address"), "local_id = ?", arrayOf(localId.toString()), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    // Inbox / sent log. Returns -1 when the address normalizes to blank.
    fun insertMessage(
        address: String,
        body: String,
        direction: String,
        channel: String = "sms",
        createdAt: Long = System.currentTimeMillis(),
        mediaPath: String? = null,
    ): Long = sync {
        // Storing the normalized form lets messagesFor and conversations group the same number
        // given in different formats.
        val normalized = normalizeAddress(address)
        // For example, "  - " becomes empty after trimming and removing spaces and hyphens, so
        // nothing is written.
        if (normalized.isBlank()) return@sync -1L
        val values = ContentValues().apply {
            put("address", normalized)
            put("body", body)
            put("direction", direction)
            put("channel", channel)
            put("created_at", createdAt)
            put("media_path", mediaPath)
        }
        writableDatabase.insert("messages", null, values)
    }

    // Store a message only if the same one is not already saved (same address, body,
    // direction and timestamp); returns -1 when it already exists or the address is blank.
    fun insertMessageIfAbsent(
        address: String,
        body: String,
        direction: String,
        channel: String = "sms",
        createdAt: Long,
        mediaPath: String? = null,
    ): Long = sync {
        val normalized = normalizeAddress(address)
        if (normalized.isBlank()) return@sync -1L
        // Channel and media_path are not compared, so the same text at the same millisecond on
        // another channel counts as already saved; the limit of "1" stops at the first match.
        val exists = readableDatabase.query(
            "messages",
            arrayOf("id"),
            "address = ? and body = ? and direction = ? and created_at = ?",
            arrayOf(normalized, body, direction, createdAt.toString()),
            null,
            null,
            null,
            "1",
        ).use { it.moveToFirst() }
        // The existence check and the insert run under one lock, so two identical calls cannot
        // both insert.
        if (exists) return@sync -1L
        val values = ContentValues().apply {
            put("address", normalized)
            put("body", body)
            put("direction", direction)
            put("channel", channel)
            put("created_at", createdAt)
            put("media_path", mediaPath)
        }
        writableDatabase.insert("messages", null, values)
    }

    fun conversations(): List<Conversation> = sync {
        // Each address yields one row: the one with the latest created_at, and the highest id
        // among rows sharing that time. For example, rows (id 4, t 100), (id 7, t 100) and (id 2,
        // t 90) give id 7. Newest conversations come first.
        readableDatabase.rawQuery(
            """
            select address, body, direction, created_at from messages m
            where created_at = (
              select max(created_at) from messages where address = m.address
            )
            and id = (select max(id) from messages where address = m.address and created_at = m.created_at)
            order by created_at desc
            """.trimIndent(),
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(Conversation(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3)))
                }
            }
        }
    }

    fun messagesFor(address: String): List<InboxMessage> = sync {
        // Uses the same normalization as the inserts, so "0412345678" finds rows stored as
        // "+61412345678".
        val normalized = normalizeAddress(address)
        readableDatabase.query(
            "messages",
            null,
            "address = ?",
            arrayOf(normalized),
            null,
            null,
            "created_at asc, id asc",
        ).use { cursor ->
            val mediaCol = cursor.getColumnIndex("media_path")
            // Reads 0 to 5 follow the column order id, address, body, direction, channel,
            // created_at; media_path is looked up by name and yields null when its index is -1.
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        InboxMessage(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getLong(5),
                            if (mediaCol >= 0 && !cursor.isNull(mediaCol)) cursor.getString(mediaCol) else null,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Takes no lock itself, so it relies on being called inside sync, as remember does.
     */
    private fun localIdFor(serverId: String): Long? =
        readableDatabase.query("jobs", arrayOf("local_id"), "server_id = ?", arrayOf(serverId), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }

    /**
     * All public methods share this one monitor, so only one runs at a time per QueueDb instance;
     * separate instances do not share it.
     */
    private fun <T> sync(block: () -> T): T = synchronized(this) { block() }

    companion object {
        // One canonical form so the same number from different sources merges into a single
        // conversation: AU mobile 04XXXXXXXX and 61XXXXXXXXX both become +61XXXXXXXXX;
        // numbers already starting with '+' pass through, anything else is kept as is.
        fun normalizeAddress(address: String): String {
            // Only spaces and hyphens are removed, so brackets and dots stay; for example, "0412
            // 345-678" becomes "0412345678".
            val raw = address.trim().replace(" ", "").replace("-", "")
            if (raw.isEmpty()) return ""
            return when {
                raw.startsWith("+") -> raw
                // For example, "0412345678" loses its leading 0 and becomes "+61412345678"; any
                // other length falls through.
                raw.startsWith("04") && raw.length == 10 -> "+61" + raw.drop(1)
                // For example, "61412345678" becomes "+61412345678"; any input of ten or more
                // characters starting with 61 gains a plus.
                raw.startsWith("61") && raw.length >= 10 -> "+$raw"
                else -> raw
            }
        }

        /**
         * An empty list is written as the literal "[]", the same as the column default.
         */
        fun encodeMediaUrls(urls: List<String>): String =
            if (urls.isEmpty()) "[]" else JSONArray(urls).toString()

        // Keep only http(s) URL strings so a malformed column never turns into a fetch of
        // junk; an empty/blank value is "no media".
        fun decodeMediaUrls(raw: String?): List<String> {
            if (raw.isNullOrBlank()) return emptyList()
            // Malformed JSON throws, and the catch below turns that into no media.
            return try {
                val arr = JSONArray(raw)
                buildList {
                    for (i in 0 until arr.length()) {
                        // Entries that are not strings become text without an http prefix and are
                        // dropped; whitespace around each link is trimmed before the check.
                        val u = arr.optString(i, "").trim()
                        if (u.startsWith("http://") || u.startsWith("https://")) add(u)
                    }
                }
            } catch (_: Exception) {
                emptyList()
            }
        }
    }
}
