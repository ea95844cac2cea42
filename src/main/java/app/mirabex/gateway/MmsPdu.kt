/*
 * Assembles an outbound MMS as one byte array in WAP binary form: a fixed run of m-send-req header
 * fields, a Content-Type naming a multipart/related body that starts at the SMIL part, then the
 * parts themselves. buildSendReq first collects the parts (SMIL layout, optional image, text) and
 * then serializes headers and parts in that order. The private append helpers each write one
 * encoded field into a ByteArrayOutputStream. Length-prefixed values are built in a separate
 * buffer first, so their size is known before the prefix is written.
 */
package app.mirabex.gateway

import java.io.ByteArrayOutputStream

/**
 * Builds OMA MMS `m-send-req` PDUs for outbound MMS.
 *
 * Message shape: SMIL + optional text/plain + optional image.
 */
object MmsPdu {

    /**
     * @param to plain MSISDN or address; `/TYPE=PLMN` is appended unless it already has a type or is an e-mail address.
     * @param imageMime normalized via [normalizeMime]; null or empty [imageBytes] omits the image part.
     */
    fun buildSendReq(
        to: String,
        text: String,
        imageBytes: ByteArray?,
        imageMime: String?,
        transactionId: String,
    ): ByteArray {
        // An empty array is treated like null, so neither an image part nor an SMIL image region
        // is produced.
        val image = imageBytes?.takeIf { it.isNotEmpty() }
        val mime = normalizeMime(imageMime)
        // The same name is used in the SMIL img src and in the image part's name and
        // Content-Location, so the layout can find the part.
        val imageName = imageFileName(mime)
        val parts = ArrayList<Part>(3)

        // The SMIL part comes first, and the Content-Type start parameter below points at its
        // "<smil>" Content-ID.
        parts += smilPart(smilDocument(image != null, text.isNotEmpty(), imageName))
        if (image != null) {
            parts += imagePart(image, mime, imageName)
        }
        if (text.isNotEmpty()) {
            parts += textPart(text)
        } else if (image == null) {
            // Keep a minimal text body when there is neither text nor image.
            parts += textPart(" ")
        }

        // Content-Type is written as the last header because the multipart body follows it
        // directly.
        val out = ByteArrayOutputStream()
        out.write(0x8C) // X-Mms-Message-Type
        out.write(0x80) // m-send-req
        out.write(0x98) // X-Mms-Transaction-ID
        // For example "ab-12 x" becomes "ab12x" before it is written as a null-terminated text
        // string.
        appendTextString(out, sanitizeTransactionId(transactionId))
        out.write(0x8D) // X-Mms-MMS-Version
        appendShortInteger(out, 0x12) // 1.2
        out.write(0x89) // From
        out.write(0x01) // value length
        out.write(0x81) // insert-address token
        out.write(0x97) // To
        appendEncodedString(out, addressWithType(to))
        out.write(0x86) // Delivery-Report
        out.write(0x81) // No
        out.write(0x90) // Read-Report
        out.write(0x81) // No
        out.write(0x84) // Content-Type

        // The Content-Type value is buffered separately because its value-length prefix must come
        // before it.
        val contentType = ByteArrayOutputStream()
        appendShortInteger(contentType, 0x33) // application/vnd.wap.multipart.related
        contentType.write(0x8A) // start
        appendTextString(contentType, "<smil>")
        contentType.write(0x89) // type
        appendTextString(contentType, "application/smil")
        // Here the value is 1 media byte, 1 start byte, 7 bytes for "<smil>" with its null, 1 type
        // byte and 17 bytes for "application/smil" with its null, which is 27 and so fits in a
        // single length byte.
        appendValueLength(out, contentType.size())
        out.write(contentType.toByteArray())

        // The body is the part count as a uintvar, then for each part its header length and data
        // length as uintvars, then the header bytes and the data bytes.
        appendUintvar(out, parts.size)
        for (part in parts) {
            appendUintvar(out, part.header.size)
            appendUintvar(out, part.data.size)
            out.write(part.header)
            out.write(part.data)
        }
        return out.toByteArray()
    }

    private data class Part(val header: ByteArray, val data: ByteArray)

    /**
     * The SMIL content type is written as a text string rather than a short code, and the
     * Content-ID "<smil>" matches the start parameter in buildSendReq.
     */
    private fun smilPart(smil: String): Part {
        val header = ByteArrayOutputStream()
        val contentType = ByteArrayOutputStream()
        appendTextString(contentType, "application/smil")
        contentType.write(0x85) // name (Short Name)
        appendTextString(contentType, "smil.xml")
        appendValueLength(header, contentType.size())
        header.write(contentType.toByteArray())
        header.write(0xC0) // Content-ID
        appendQuotedString(header, "<smil>")
        header.write(0x8E) // Content-Location
        appendTextString(header, "smil.xml")
        return Part(header.toByteArray(), smil.toByteArray(Charsets.US_ASCII))
    }

    private fun textPart(text: String): Part {
        val header = ByteArrayOutputStream()
        val contentType = ByteArrayOutputStream()
        appendShortInteger(contentType, 0x03) // text/plain
        contentType.write(0x85) // name
        appendTextString(contentType, "text.txt")
        // The charset value 0x6A is the same UTF-8 code that appendEncodedString uses, and it
        // matches the UTF-8 bytes of the data.
        contentType.write(0x81) // charset: UTF-8
        appendShortInteger(contentType, 0x6A)
        appendValueLength(header, contentType.size())
        header.write(contentType.toByteArray())
        header.write(0xC0)
        appendQuotedString(header, "<text>")
        header.write(0x8E)
        appendTextString(header, "text.txt")
        return Part(header.toByteArray(), text.toByteArray(Charsets.UTF_8))
    }

    private fun imagePart(bytes: ByteArray, mime: String, fileName: String): Part {
        val header = ByteArrayOutputStream()
        val contentType = ByteArrayOutputStream()
        // Known types get a one-byte short-integer code, while others such as "image/webp" are
        // written out as a text string.
        val code = wellKnownMedia(mime)
        if (code != null) {
            appendShortInteger(contentType, code)
        } else {
            appendTextString(contentType, mime)
        }
        contentType.write(0x85) // name (Short Name)
        appendTextString(contentType, fileName)
        appendValueLength(header, contentType.size())
        header.write(contentType.toByteArray())
        header.write(0xC0) // Content-ID
        appendQuotedString(header, "<image>")
        header.write(0x8E) // Content-Location
        appendTextString(header, fileName)
        return Part(header.toByteArray(), bytes)
    }

    /**
     * Regions and media elements appear only for flagged content, so with both flags false the par
     * element is empty.
     */
    private fun smilDocument(hasImage: Boolean, hasText: Boolean, imageName: String): String {
        val regions = buildString {
            if (hasImage) {
                append("""<region id="Image" fit="meet"/>""")
            }
            if (hasText) {
                append("""<region id="Text" fit="scroll"/>""")
            }
        }
        val media = buildString {
            if (hasImage) {
                append("""<img src="$imageName" region="Image"/>""")
            }
            if (hasText) {
                append("""<text src="text.txt" region="Text"/>""")
            }
        }
        return "<smil><head><layout><root-layout/>$regions</layout></head>" +
            "<body><par dur=\"5000ms\">$media</par></body></smil>"
    }

    /**
     * Parameters after ';' are dropped and case is folded, so "Image/JPG; x=1" becomes
     * "image/jpeg", and null or blank also gives "image/jpeg".
     */
    private fun normalizeMime(mime: String?): String {
        val m = mime?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        return when {
            m == "image/jpg" -> "image/jpeg"
            m.isEmpty() -> "image/jpeg"
            else -> m
        }
    }

    /**
     * Any type not listed, including "image/jpeg", gets "image.jpg".
     */
    private fun imageFileName(mime: String): String = when (mime) {
        "image/png" -> "image.png"
        "image/gif" -> "image.gif"
        "image/webp" -> "image.webp"
        else -> "image.jpg"
    }

    private fun wellKnownMedia(mime: String): Int? = when (mime) {
        "image/jpeg" -> 0x1E
        "image/gif" -> 0x1D
        "image/png" -> 0x20
        "text/plain" -> 0x03
        else -> null
    }

    private fun addressWithType(to: String): String {
        val base = to.trim()
        if (base.contains("/TYPE=", ignoreCase = true) || base.contains("@")) return base
        return "$base/TYPE=PLMN"
    }

    /**
     * Only letters and digits are kept, at most 32 of them, and if none remain the id is "ct" plus
     * the current time in hexadecimal.
     */
    private fun sanitizeTransactionId(raw: String): String =
        raw.filter { it.isLetterOrDigit() }.take(32).ifEmpty { "ct${System.currentTimeMillis().toString(16)}" }

    /**
     * Only values up to 127 fit, since larger ones keep just their low 7 bits; for example 0x12 is
     * written as 0x92.
     */
    private fun appendShortInteger(out: ByteArrayOutputStream, value: Int) {
        // Short-integer: set high bit and value in low 7 bits.
        out.write((value and 0x7F) or 0x80)
    }

    private fun appendTextString(out: ByteArrayOutputStream, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // For example "é" starts with byte 0xC3, so 0x7F is written first and the string is not
        // taken for a short-integer.
        if (bytes.isNotEmpty() && (bytes[0].toInt() and 0xFF) > 127) {
            out.write(0x7F) // quote byte before a leading byte above 127
        }
        out.write(bytes)
        out.write(0x00)
    }

    /**
     * A quoted string is a leading double-quote byte, the UTF-8 bytes and a null terminator, with
     * no check of the leading byte.
     */
    private fun appendQuotedString(out: ByteArrayOutputStream, value: String) {
        out.write(0x22)
        out.write(value.toByteArray(Charsets.UTF_8))
        out.write(0x00)
    }

    /**
     * Encoded-string-value for fields like To: short-integer 0x6A (UTF-8) + text-string.
     */
    private fun appendEncodedString(out: ByteArrayOutputStream, value: String) {
        val inner = ByteArrayOutputStream()
        appendShortInteger(inner, 0x6A)
        appendTextString(inner, value)
        appendValueLength(out, inner.size())
        out.write(inner.toByteArray())
    }

    /**
     * A length below 31 takes one byte, and from 31 up the byte 31 is followed by a uintvar, so 40
     * becomes 0x1F 0x28.
     */
    private fun appendValueLength(out: ByteArrayOutputStream, length: Int) {
        if (length < 31) {
            out.write(length)
        } else {
            out.write(31)
            appendUintvar(out, length)
        }
    }

    /**
     * Writes the value big-endian in 7-bit groups, setting the high bit on every byte but the
     * last. For 300, the loop ends with extra 1 and limit 0x3FFF, and the output is 0x82 (300 >> 7
     * is 2, plus the continuation bit) then 0x2C (300 and 0x7F is 44).
     */
    private fun appendUintvar(out: ByteArrayOutputStream, value: Int) {
        val v = value.toLong()
        // Number of continuation bytes before the final 7-bit group.
        var extra = 0
        var limit = 0x7FL
        while (extra < 5 && v >= limit) {
            limit = (limit shl 7) or 0x7FL
            extra++
        }
        for (i in extra downTo 1) {
            out.write((((v ushr (i * 7)) and 0x7FL) or 0x80L).toInt())
        }
        out.write((v and 0x7FL).toInt())
    }
}
