/*
 * Holds screen-share statistics for a call: a frame counter bumped by the probe and an average
 * luma recomputed from each frame passed to sampleScreenBrightness.
 */
package com.quavinia.thadmin.core

import org.webrtc.VideoFrame

/** WebRTC 通话客户端：屏幕共享的帧计数和画面亮度。 */
class RtcClient {

    /** 已采集的屏幕帧数，由 ScreenFrameProbe 累加。 */
    var screenFrameCount = 0L

    /** 最近一次采样的屏幕平均亮度（0-255），没采过时为 -1。 */
    @Volatile var screenBrightness = -1.0
        private set

    /** 在帧的 Y 平面上按粗网格（每边约 16 个点）取样，求平均亮度。 */
    fun sampleScreenBrightness(frame: VideoFrame) {
        val i420 = frame.buffer.toI420() ?: return
        try {
            val y = i420.dataY
            // A 1280x720 frame gives step 45, so 16 rows by 29 columns, 464 samples; maxOf keeps
            // step at least 1 for tiny frames.
            val step = maxOf(1, minOf(i420.width, i420.height) / 16)
            var sum = 0L
            var n = 0
            for (row in 0 until i420.height step step) for (col in 0 until i420.width step step) {
                sum += y.get(row * i420.strideY + col).toInt() and 0xFF
                n++
            }
            if (n > 0) screenBrightness = sum.toDouble() / n
        } finally {
            // toI420 hands back a reference that must be released even when sampling throws.
            i420.release()
        }
    }
}
