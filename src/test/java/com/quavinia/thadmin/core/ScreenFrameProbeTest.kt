/*
 * Checks ScreenFrameProbe between a capturer and its observer. Every start, frame and stop must
 * reach the observer in order, and each frame is counted in RtcClient. Brightness must follow the
 * luma of white and black frames, and a frame whose conversion throws leaves it unchanged.
 */
package com.quavinia.thadmin.core

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

class ScreenFrameProbeTest {

    private var released = 0

    /** A 64x32 I420 frame whose every luma sample is [luma]. */
    private fun frame(luma: Int): VideoFrame {
        fun plane(size: Int, v: Int) = ByteBuffer.allocateDirect(size).apply { repeat(size) { put(v.toByte()) }; rewind() }
        // Luma is 64 by 32 with stride 64; each chroma plane is 32 by 16, 512 bytes with stride
        // 32; the release callback counts buffers freed.
        val buffer = JavaI420Buffer.wrap(64, 32, plane(64 * 32, luma), 64, plane(16 * 32, 128), 32,
            plane(16 * 32, 128), 32) { released++ }
        return VideoFrame(buffer, 0, 0L)
    }

    @Test
    fun countsSamplesAndForwardsEveryFrame() {
        val seen = mutableListOf<String>()
        val observer = object : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) { seen += "started $success" }
            override fun onCapturerStopped() { seen += "stopped" }
            override fun onFrameCaptured(frame: VideoFrame) { seen += "frame" }
        }
        val client = RtcClient()
        val probe = ScreenFrameProbe(observer, client)
        probe.onCapturerStarted(true)
        val white = frame(255)
        probe.onFrameCaptured(white)
        // Here step is 32 / 16 = 2, so 16 rows by 32 columns give 512 samples, all 255.
        assertEquals(255.0, client.screenBrightness, 0.5)
        val black = frame(0)
        probe.onFrameCaptured(black)
        assertEquals(0.0, client.screenBrightness, 0.5)
        // Delegates to a new frame's buffer but throws from toI420; the probe still forwards and
        // counts this frame.
        val broken = object : VideoFrame.Buffer by frame(9).buffer {
            override fun toI420(): VideoFrame.I420Buffer = throw IllegalStateException("gone")
        }
        probe.onFrameCaptured(VideoFrame(broken, 0, 0L))
        probe.onCapturerStopped()

        assertEquals(listOf("started true", "frame", "frame", "frame", "stopped"), seen)
        assertEquals(3L, client.screenFrameCount)
        assertEquals(0.0, client.screenBrightness, 0.5)
        // The sampler gave back what it took: one release more frees each frame.
        white.release()
        black.release()
        // Only the white and black buffers reach zero; the broken frame's buffer is never
        // released.
        assertEquals(2, released)
    }
}
