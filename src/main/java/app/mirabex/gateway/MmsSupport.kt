package app.mirabex.gateway

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Telephony
import android.util.Log
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.UUID

/**
 * MMS plumbing around the system MMS service: picture sizing, media downloads, the WAP push
 * and retrieved PDUs, and the import of the system MMS provider.
 *
 * Files live under filesDir, which the FileProvider covers: "mms-media" for pictures,
 * "mms-in" for downloads in flight.
 */
object MmsSupport {

    private const val TAG = "MiraBexGateway"

    data class Retrieved(val from: String?, val text: String, val imageBytes: ByteArray?, val imageExt: String?)

    /**
     * Bytes over the limit are re-encoded as JPEG, first at lower quality, then smaller, until they
     * fit. Anything BitmapFactory can't decode is returned unchanged.
     */
    fun shrinkForCarrier(bytes: ByteArray, maxBytes: Int): ByteArray {
        if (bytes.size <= maxBytes) return bytes
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        var quality = 90
        while (true) {
            val out = ByteArrayOutputStream()
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) return bytes
            if (out.size() <= maxBytes) return out.toByteArray()
            if (quality > 40) {
                quality -= 10
            } else if (bitmap.width > 32 && bitmap.height > 32) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 3 / 4, bitmap.height * 3 / 4, true)
            } else {
                // As small as it sensibly gets; send the smallest encoding.
                return out.toByteArray()
            }
        }
    }

    /** A job's media URL fetched into mms-media; null on any failure. */
    fun downloadHttpToFile(context: Context, url: String): String? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        try {
            if (conn.responseCode !in 200..299) return@runCatching null
            val bytes = conn.inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) return@runCatching null
            val file = File(mediaDir(context), "job-${UUID.randomUUID()}.${extFor(conn.contentType.orEmpty())}")
            file.writeBytes(bytes)
            file.absolutePath
        } finally {
            conn.disconnect()
        }
    }.onFailure { Log.w(TAG, "media download: ${it.message}") }.getOrNull()

    /**
     * One-way import of the system MMS provider, as SmsStore.syncIntoLocalDb does for SMS. Rows
     * are matched on address, body, direction and time, and provider pictures keep one file per
     * message, so a second sync adds nothing.
     */
    fun syncProviderIntoLocalDb(context: Context) {
        if (!Carrier.isDefaultSms(context) &&
            context.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
        ) return
        runCatching { importProvider(context) }
            .onFailure { Log.w(TAG, "mms import: ${it.message}") }
    }

    /** The X-Mms-Content-Location of an m-notification-ind; null when absent or malformed. */
    fun contentLocationFromPdu(pdu: ByteArray): String? = runCatching {
        val r = Reader(pdu, 0, pdu.size)
        if (r.u8() != 0x8C || r.u8() != 0x82) return@runCatching null
        while (r.more()) {
            val field = r.u8()
            if (field == 0x83) return@runCatching r.text()
            r.skipHeader(field)
        }
        null
    }.getOrNull()

    /** Asks the system MMS service to fetch [location] into a new file; false if it can't start. */
    fun startDownload(context: Context, location: String): Boolean = try {
        val dir = File(context.filesDir, "mms-in").apply { mkdirs() }
        val file = File(dir, "dl-${UUID.randomUUID()}.pdu")
        file.createNewFile()
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(context, MmsDownloadReceiver::class.java)
            .putExtra(MmsDownloadReceiver.EXTRA_FILE, file.absolutePath)
            .putExtra(MmsDownloadReceiver.EXTRA_LOCATION, location)
        val pi = PendingIntent.getBroadcast(
            context,
            file.name.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        Carrier.smsManager(context).downloadMultimediaMessage(context, location, uri, null, pi)
        true
    } catch (e: Exception) {
        Log.w(TAG, "mms download: ${e.message}")
        false
    }

    /**
     * Reads an m-retrieve-conf in the encoding MmsPdu writes: the sender, the text/plain parts and
     * the first picture. Malformed input gives what was read before the fault.
     */
    fun parseRetrievedPdu(pdu: ByteArray): Retrieved {
        var from: String? = null
        val texts = ArrayList<String>()
        var imageBytes: ByteArray? = null
        var imageExt: String? = null
        runCatching {
            val r = Reader(pdu, 0, pdu.size)
            if (r.u8() != 0x8C || r.u8() != 0x84) return@runCatching
            // Headers up to and including the Content-Type, which is always the last one.
            while (true) {
                val field = r.u8()
                if (field == 0x84) {
                    r.skipValue()
                    break
                }
                if (field == 0x89) from = r.sub(r.valueLength()).fromAddress() else r.skipHeader(field)
            }
            val count = r.uintvar()
            repeat(count) {
                val headerLength = r.uintvar()
                val dataLength = r.uintvar()
                val (mime, charset) = r.sub(headerLength).partType()
                val data = r.bytes(dataLength)
                when {
                    mime == "text/plain" -> texts += String(data, charset)
                    mime.startsWith("image/") && imageBytes == null -> {
                        imageBytes = data
                        imageExt = extFor(mime)
                    }
                }
            }
        }
        return Retrieved(from, texts.joinToString("\n"), imageBytes, imageExt)
    }

    /** Stores a retrieved MMS with its picture, queues it for upload, notifies, and wakes the service. */
    fun persistInbound(context: Context, from: String, text: String, imageBytes: ByteArray?, imageExt: String?) {
        val picturePath = imageBytes?.takeIf { it.isNotEmpty() }?.let { bytes ->
            val file = File(mediaDir(context), "in-${UUID.randomUUID()}.${imageExt ?: "jpg"}")
            file.writeBytes(bytes)
            file.absolutePath
        }
        val body = if (text.isBlank() && picturePath != null) "[Picture]" else text
        QueueDb(context).insertMessage(from, body, "in", "mms", System.currentTimeMillis(), picturePath)
        InboundStore.save(context, from, text, "mms", picturePath)
        MessageNotifier.notifyInbound(context, from, text, "mms")
        GatewayService.poke(context)
    }

    private fun importProvider(context: Context) {
        val resolver = context.contentResolver
        val db = QueueDb(context)
        val rows = resolver.query(
            Telephony.Mms.CONTENT_URI,
            arrayOf(Telephony.Mms._ID, Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX),
            null, null, "${Telephony.Mms.DATE} DESC",
        ) ?: return
        rows.use {
            var seen = 0
            while (it.moveToNext() && seen < 200) {
                seen++
                val id = it.getLong(0)
                // The MMS provider keeps seconds, the local store milliseconds.
                val dateMs = it.getLong(1) * 1000
                // 137 is the PDU's From field, 151 its To field.
                val (dir, addrType) = when (it.getInt(2)) {
                    Telephony.Mms.MESSAGE_BOX_INBOX -> "in" to 137
                    Telephony.Mms.MESSAGE_BOX_SENT, Telephony.Mms.MESSAGE_BOX_OUTBOX -> "out" to 151
                    else -> continue
                }
                val address = providerAddress(context, id, addrType) ?: continue
                val (text, picture) = providerParts(context, id)
                val body = if (text.isBlank() && picture != null) "[Picture]" else text
                db.insertMessageIfAbsent(address, body, dir, "mms", dateMs, picture)
            }
        }
    }

    private fun providerAddress(context: Context, id: Long, type: Int): String? =
        context.contentResolver.query(
            Uri.parse("content://mms/$id/addr"),
            arrayOf(Telephony.Mms.Addr.ADDRESS),
            "${Telephony.Mms.Addr.TYPE} = ?",
            arrayOf(type.toString()),
            null,
        )?.use { if (it.moveToFirst()) it.getString(0) else null }

    /** The joined text parts and the path of the first picture, saved once as provider-<id>.<ext>. */
    private fun providerParts(context: Context, id: Long): Pair<String, String?> {
        val texts = ArrayList<String>()
        var picture: String? = null
        context.contentResolver.query(
            Uri.parse("content://mms/part"),
            arrayOf(Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.TEXT),
            "${Telephony.Mms.Part.MSG_ID} = ?",
            arrayOf(id.toString()),
            null,
        )?.use {
            while (it.moveToNext()) {
                val type = it.getString(1)?.lowercase().orEmpty()
                if (type == "text/plain") {
                    it.getString(2)?.let { t -> texts += t }
                } else if (type.startsWith("image/") && picture == null) {
                    val file = File(mediaDir(context), "provider-$id.${extFor(type)}")
                    if (!file.exists()) {
                        val bytes = runCatching {
                            context.contentResolver.openInputStream(Uri.parse("content://mms/part/${it.getLong(0)}"))
                                ?.use { input -> input.readBytes() }
                        }.getOrNull()
                        if (bytes != null && bytes.isNotEmpty()) file.writeBytes(bytes)
                    }
                    if (file.exists()) picture = file.absolutePath
                }
            }
        }
        return texts.joinToString("\n") to picture
    }

    private fun mediaDir(context: Context): File = File(context.filesDir, "mms-media").apply { mkdirs() }

    private fun extFor(mime: String): String = when (mime.substringBefore(';').trim().lowercase()) {
        "image/png" -> "png"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        else -> "jpg"
    }

    /** Well-known media types (WAP-230 table 40) that MMS uses. */
    private fun wellKnownMedia(code: Int): String = when (code) {
        0x03 -> "text/plain"
        0x1D -> "image/gif"
        0x1E -> "image/jpeg"
        0x20 -> "image/png"
        0x21 -> "image/vnd.wap.wbmp"
        0x33 -> "application/vnd.wap.multipart.related"
        else -> "application/x-wap-$code"
    }

    /** IANA MIBenum charsets seen in MMS; anything else reads as UTF-8. */
    private fun charsetFor(mib: Int): Charset = when (mib) {
        3 -> Charsets.US_ASCII
        4 -> Charsets.ISO_8859_1
        1000 -> Charsets.UTF_16BE
        1015 -> Charsets.UTF_16
        17 -> runCatching { Charset.forName("Shift_JIS") }.getOrDefault(Charsets.UTF_8)
        2026 -> runCatching { Charset.forName("Big5") }.getOrDefault(Charsets.UTF_8)
        else -> Charsets.UTF_8
    }

    /** A cursor over WAP-encoded bytes in [pos, end); reading past the end throws. */
    private class Reader(val data: ByteArray, var pos: Int, val end: Int) {
        fun more() = pos < end

        fun peek(): Int {
            if (pos >= end) throw IllegalStateException("pdu_truncated")
            return data[pos].toInt() and 0xFF
        }

        fun u8(): Int = peek().also { pos++ }

        fun bytes(length: Int): ByteArray {
            if (length < 0 || length > end - pos) throw IllegalStateException("pdu_truncated")
            return data.copyOfRange(pos, pos + length).also { pos += length }
        }

        /** A reader over the next [length] bytes; this one moves past them. */
        fun sub(length: Int): Reader {
            if (length < 0 || length > end - pos) throw IllegalStateException("pdu_truncated")
            return Reader(data, pos, pos + length).also { pos += length }
        }

        fun uintvar(): Int {
            var value = 0
            repeat(5) {
                val b = u8()
                value = (value shl 7) or (b and 0x7F)
                if (b and 0x80 == 0) return value
            }
            throw IllegalStateException("pdu_bad_uintvar")
        }

        /** 0..30 is the length itself; 31 is followed by a uintvar length. */
        fun valueLength(): Int = when (val b = u8()) {
            in 0..30 -> b
            31 -> uintvar()
            else -> throw IllegalStateException("pdu_bad_length")
        }

        /** A NUL-terminated text string, without the 0x7F or 0x22 quote before it. */
        fun text(charset: Charset = Charsets.UTF_8): String {
            if (more() && (peek() == 0x7F || peek() == 0x22)) pos++
            val start = pos
            while (u8() != 0) Unit
            return String(data, start, pos - 1 - start, charset)
        }

        /** Short integer, or a long integer of up to 30 bytes. */
        fun integer(): Long {
            val b = u8()
            if (b >= 0x80) return (b and 0x7F).toLong()
            var value = 0L
            repeat(b) { value = (value shl 8) or u8().toLong() }
            return value
        }

        /** Skips one header value: short integer, length-prefixed value, or text string. */
        fun skipValue() {
            val b = peek()
            when {
                b >= 0x80 -> pos++
                b <= 31 -> sub(valueLength())
                else -> text()
            }
        }

        /** Skips a header's value; a field below 0x80 is an application header named by text. */
        fun skipHeader(field: Int) {
            if (field < 0x80) {
                pos--
                text()
            }
            skipValue()
        }

        /** From: value-length already read; 0x80 then an encoded string, or 0x81 insert-address. */
        fun fromAddress(): String? {
            if (u8() != 0x80) return null
            val address = if (peek() <= 31) {
                val inner = sub(valueLength())
                val charset = charsetFor(inner.integer().toInt())
                inner.text(charset)
            } else {
                text()
            }
            val typed = address.indexOf("/TYPE=", ignoreCase = true)
            return if (typed >= 0) address.substring(0, typed) else address
        }

        /** A part's content type and text charset; the rest of the part headers are not needed. */
        fun partType(): Pair<String, Charset> {
            val b = peek()
            return when {
                b >= 0x80 -> wellKnownMedia(u8() and 0x7F) to Charsets.UTF_8
                b <= 31 -> sub(valueLength()).generalType()
                else -> text().lowercase() to Charsets.UTF_8
            }
        }

        /** Content-general-form: media type, then parameters, of which only charset (0x81) matters. */
        private fun generalType(): Pair<String, Charset> {
            val mime = if (peek() >= 0x80) wellKnownMedia(u8() and 0x7F) else text().lowercase()
            var charset = Charsets.UTF_8
            runCatching {
                while (more()) {
                    val param = u8()
                    if (param == 0x81) charset = charsetFor(integer().toInt()) else skipHeader(param)
                }
            }
            return mime to charset
        }
    }
}
