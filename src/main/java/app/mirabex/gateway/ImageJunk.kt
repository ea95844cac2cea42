package app.mirabex.gateway

/**
 * Some phones and carriers deliver a picture as an SMS whose body is the image data itself. Such a
 * body is not shown or uploaded as text; the MMS provider holds the real message.
 */
object ImageJunk {

    /** Base64 starts of JPEG, PNG, GIF and WebP files. */
    private val BASE64_STARTS = listOf("/9j/", "iVBORw0KGgo", "R0lGOD", "UklGR")

    /** JPEG, PNG and GIF magic bytes as they read when decoded one byte per character. */
    private val RAW_STARTS = listOf("\u00FF\u00D8\u00FF", "\u0089PNG", "GIF8")

    fun looksLikeImage(body: String): Boolean {
        val s = body.trim()
        if (s.isEmpty()) return false
        if (s.startsWith("data:image/", ignoreCase = true)) return true
        // Real pictures run to thousands of characters; words have spaces.
        if (s.length >= 100 && ' ' !in s && BASE64_STARTS.any { s.startsWith(it) }) return true
        if (RAW_STARTS.any { s.startsWith(it) }) return true
        // Binary read as text: mostly control characters or U+FFFD. Line breaks and tabs are text.
        val junk = body.count { it == '\uFFFD' || (it.isISOControl() && it != '\n' && it != '\r' && it != '\t') }
        return junk * 2 > body.length
    }
}
