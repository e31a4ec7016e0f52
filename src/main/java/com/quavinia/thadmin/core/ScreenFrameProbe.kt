package com.quavinia.thadmin.core

import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

/**
 * Sits between the capturer and its observer. For every captured frame it increments the client's
 * frame count and samples the frame's brightness, ignoring sampling errors, then always forwards
 * the frame to the delegate.
 */
class ScreenFrameProbe(
    private val delegate: CapturerObserver,
    private val client: RtcClient,
) : CapturerObserver {
    override fun onCapturerStarted(success: Boolean) {
        delegate.onCapturerStarted(success)
    }

    override fun onCapturerStopped() {
        delegate.onCapturerStopped()
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        client.screenFrameCount += 1
        runCatching { client.sampleScreenBrightness(frame) }
        delegate.onFrameCaptured(frame)
    }
}
