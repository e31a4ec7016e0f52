/*
 * Checks PinBitrateLine on fmtp lines of payload 96: an existing max bitrate is dropped, other
 * parameters are kept, and both pinned parameters are appended in the given order. A line with no
 * parameters gets just them, and other payloads or non-fmtp lines pass through unchanged.
 */
package com.quavinia.thadmin.core

import org.junit.Assert.assertEquals
import org.junit.Test

class PinBitrateLineTest {

    private val pin = PinBitrateLine(Regex("^a=fmtp:(\\d+) ?(.*)$"), hashSetOf("96"),
        listOf("x-google-max-bitrate" to "2500", "x-google-min-bitrate" to "800"))

    @Test
    fun rewritesOnlyVideoFmtpLines() {
        assertEquals("a=fmtp:96 apt=97;x-google-max-bitrate=2500;x-google-min-bitrate=800",
            pin("a=fmtp:96 apt=97;x-google-max-bitrate=100").toString())
        assertEquals("a=fmtp:96 x-google-max-bitrate=2500;x-google-min-bitrate=800", pin("a=fmtp:96 ").toString())
        for (line in listOf("a=fmtp:111 minptime=10", "a=rtpmap:96 VP8/90000")) assertEquals(line, pin(line).toString())
    }
}
