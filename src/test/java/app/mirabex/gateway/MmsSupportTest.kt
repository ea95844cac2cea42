/*
 * Unit tests for MmsSupport's two PDU readers and for ImageJunk.looksLikeImage, built from the
 * byte helpers in InboundTest.kt. Each test feeds one well-formed PDU and then cut or altered
 * copies of it, checking that the readers return null or keep what they read before the fault.
 */
package app.mirabex.gateway

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MmsSupportTest {

    @Test
    fun contentLocationIsReadPastOtherHeadersAndNullWhenMissingOrMalformed() {
        val loc = "http://127.0.0.1:9/mms/x"
        // Inserts a header with a text name, "X-Carrier" valued "yes", right after the first two
        // bytes; the reader must skip it to reach the location.
        val withAppHeader = notificationInd(loc).let { it.copyOf(2) + wap("X-Carrier", "yes") + it.copyOfRange(2, it.size) }
        assertEquals(loc, MmsSupport.contentLocationFromPdu(withAppHeader))
        val full = notificationInd(loc)
        // Drops the location, its terminating zero and the one header byte before it.
        val noLocation = full.copyOf(full.size - loc.length - 2)
        // Changes only the second byte, so the PDU no longer reads as a notification.
        val notANotification = full.copyOf().also { it[1] = 0x84.toByte() }
        // Removes only the location's terminating zero.
        val unterminated = full.copyOf(full.size - 1)
        assertEquals(listOf(null, null, null, null),
            listOf(noLocation, notANotification, unterminated, ByteArray(0)).map { MmsSupport.contentLocationFromPdu(it) })
    }

    @Test
    fun retrievedPduGivesSenderTextsAndFirstPicture() {
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
        val from = vl(0x80, "0412 345 678/TYPE=PLMN")
        // The second text is ISO-8859-1, so "café" must come back intact; the PNG part comes
        // before the JPEG.
        val parts = arrayOf(textPart("Gate code"), textPart("café", 0x84), mmsPart(vl("image/png", 0x85, "a.png"), png))
        val pdu = retrieveConf(from, *parts, mmsPart(vl(0x9E), TINY_JPEG))
        val r = MmsSupport.parseRetrievedPdu(pdu)
        // Texts are joined with a newline, the /TYPE=PLMN suffix is stripped from the sender, and
        // the first picture wins.
        assertEquals("0412 345 678 | Gate code\ncafé | png", "${r.from} | ${r.text} | ${r.imageExt}")
        assertEquals(png.toList(), r.imageBytes!!.toList())
        // Cut inside the picture: what was read before the fault is kept.
        val cut = MmsSupport.parseRetrievedPdu(retrieveConf(from, *parts).let { it.copyOf(it.size - 2) })
        assertEquals("0412 345 678 | Gate code\ncafé | null", "${cut.from} | ${cut.text} | ${cut.imageBytes}")
        // A sender value with no address yields a null from.
        assertEquals(null, MmsSupport.parseRetrievedPdu(retrieveConf(vl(0x81), textPart("x"))).from)
    }

    @Test
    fun pictureDataPosingAsTextIsToldFromWords() {
        val b64 = java.util.Base64.getEncoder().encodeToString(TINY_JPEG + TINY_JPEG)
        // Every string here must be judged image data; the JPEG start written as characters counts
        // too.
        val pictures = listOf("data:image/png;base64,iVBORw0K", "iVBORw0KGgo" + b64, "\u00FF\u00D8\u00FF\u00E0JFIF",
            "\u0001\u0002\uFFFD\u0003ab")
        // Every string here must be judged text; the last one is the second picture with a single
        // added space.
        val words = listOf("", "/9j/ is how a JPEG starts", "R0lGOD", "Line one\n\tline two\r\n", "Prices ü é 😀",
            "iVBORw0KGgo " + b64)
        assertEquals(pictures.map { true } + words.map { false }, (pictures + words).map { ImageJunk.looksLikeImage(it) })
    }
}
