/*
 * Feeds a QualityController a stream of Qos reports that all show dropped frames, then checks that
 * it steps down one level and that nothing more comes out after stop. The ScreenEncoder gets
 * do-nothing output and display and is stopped at once, so new targets reach it without a codec;
 * the SenderClient is never connected. Targets come back through the callback into a queue that
 * the test polls.
 */
package com.fenvinex.app

import android.view.Surface
import com.fenvinex.media.CaptureDisplay
import com.fenvinex.media.EncodedOutput
import com.fenvinex.media.ScreenEncoder
import com.fenvinex.protocol.Hello
import com.fenvinex.protocol.Qos
import com.fenvinex.protocol.QualityTarget
import com.fenvinex.protocol.SenderClient
import com.fenvinex.protocol.SenderListener
import com.fenvinex.protocol.StreamLimits
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QualityControllerTest {
    @Test
    fun theBoardsReportsOfDropsStepTheStreamDownAndStopEndsIt() {
        val client = SenderClient(Hello(1, 1, "phone", "Phone", "android", "1.0"), object : SenderListener {})
        // A stopped encoder takes the new targets without a codec.
        val encoder = ScreenEncoder(object : EncodedOutput {
            override fun onConfig(config: ByteArray) {}
            override fun onFrame(ptsUs: Long, keyframe: Boolean, buffer: ByteBuffer) {}
        }, object : CaptureDisplay {
            override fun show(surface: Surface?, width: Int, height: Int) {}
            override fun release() {}
        }).apply { stop() }
        val targets = LinkedBlockingQueue<QualityTarget>()
        // Limits of 1920×1080 at 60 fps and 8 000 000; the controller starts at level 0.
        val quality = QualityController(client, encoder, StreamLimits(1920, 1080, 60, 8_000_000), 0) { targets += it }
        quality.start()
        var stepped: QualityTarget? = null
        // Each report feeds one sample; congestion has to last half a second to count.
        for (i in 0 until 60) {
            quality.onQos(Qos(fps = 30f, jitterMs = 0f, decodeMs = 5f, queue = 0, dropped = 2))
            stepped = targets.poll(50, TimeUnit.MILLISECONDS) ?: continue
            break
        }
        assertEquals(1, stepped?.level)
        assertEquals(1, quality.level)
        quality.stop()
        // Eight reports 100 ms apart cover 800 ms, longer than the half-second congestion window,
        // yet no target may appear after stop.
        repeat(8) { quality.onQos(Qos(30f, 0f, 5f, 0, 2)); Thread.sleep(100) }
        assertNull(targets.poll())
    }
}
