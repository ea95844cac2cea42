package app.mirabex.gateway

/**
 * Maps a SIM-reported carrier name to a known MMSC URL.
 */
object MmsCarrier {

    /**
     * Matches the trimmed, lowercased carrier name against known carriers;
     * returns null for a blank or unknown name.
     */
    fun mmscForCarrier(name: String?): String? {
        // A null or whitespace-only name becomes empty and returns null.
        val s = name?.trim()?.lowercase().orEmpty()
        if (s.isEmpty()) return null

        // Substring matches are checked in this order, and the first one wins.
        if (s.contains("optus")) {
            return "http://mmsc.optus.com.au:8002"
        }

        if (s.contains("telstra")) {
            return "http://mmsc.telstra.com:8002"
        }

        if (s.contains("vodafone") || s.contains("vha")) {
            return "http://pxt.vodafone.net.au/pxtsend"
        }

        return null
    }
}
