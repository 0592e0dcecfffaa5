/*
 * Checks PairingQrParser.parse, which gives the six-digit pair value of a scanned URL or null. It
 * accepts a URL only when the scheme is https, the host and port equal the given origin's, and the
 * path is exactly /remote with a single pair parameter of six plain digits.
 */
package xyz.daldatro.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PairingQrParserTest {
    private val origin = "https://origin.example"

    @Test
    fun onlyTheOriginsRemotePageWithOneSixDigitPairGivesACode() {
        // Host case and the default port don't matter; 2048 characters is the longest input.
        assertEquals("123456", PairingQrParser.parse("https://ORIGIN.example:443/remote?pair=123456", origin))
        // The scheme and host take 22 characters and the colon 1. The 2003 zeros and 443 bring the
        // length to 2029, and /remote?pair=123456 adds 19, giving 2048. The port still reads as
        // 443, and the one-character-longer "0$long" must be refused.
        val long = "https://origin.example:${"0".repeat(2003)}443/remote?pair=123456"
        assertEquals(2048, long.length)
        assertEquals("123456", PairingQrParser.parse(long, origin))
        // A non-default port is accepted only when the origin names the same port. The same URL
        // against the port-443 origin is in the rejected list.
        assertEquals("123456", PairingQrParser.parse("https://origin.example:8443/remote?pair=123456", "https://origin.example:8443"))
        // The input is passed as assertNull's message, so a failure names the URL that was wrongly
        // accepted.
        listOf(
            null, "", "0$long",
            "https://origin.example/remote?pair=123456\u0000", "https://origin.example/remote?pair=123456\u007f",
            "http://origin.example/remote?pair=123456",
            "https://me@origin.example/remote?pair=123456",
            "https://origin.example/remote?pair=123456#x",
            "https://origin.example.evil/remote?pair=123456",
            "https://origin.example:8443/remote?pair=123456",
            "https://origin.example/remote/?pair=123456", "https://origin.example/Remote?pair=123456",
            "https://origin.example/remote",
            "https://origin.example/remote?pair=123456&pair=123456", "https://origin.example/remote?code=123456",
            "https://origin.example/remote?pair=123456=1",
            "https://origin.example/remote?pair=12345", "https://origin.example/remote?pair=1234567",
            "https://origin.example/remote?pair=12345a", "https://origin.example/remote?pair=%31%32%33%34%35%36",
        ).forEach { assertNull(it, PairingQrParser.parse(it, origin)) }
        // An origin that is not https accepts nothing.
        assertNull(PairingQrParser.parse("http://origin.example/remote?pair=123456", "http://origin.example"))
    }
}
