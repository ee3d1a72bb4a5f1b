/*
 * Feeds a synthetic signal to the recorder through Robolectric's AudioRecord shadow, drives
 * GdVoice's start, status and stop through JS, and checks the Ogg Opus file it writes. The source
 * holds back once its samples run out, so status sees exactly the signal's length and level. The
 * file's granule positions then show that all given samples, and no more, are kept after the
 * pre-skip.
 */
package ru.nornenix.voice

import android.media.AudioRecord
import android.net.Uri
import java.io.FileInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import org.gagravarr.ogg.OggFile
import org.gagravarr.opus.OpusInfo
import org.gagravarr.opus.OpusTags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import ru.nornenix.js
import ru.nornenix.messenger.MainActivity

@RunWith(RobolectricTestRunner::class)
class GdVoiceTest {
    @Test
    fun recordsOggOpus() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // 510 ms of a 1 kHz square wave at a quarter of full scale (-12.04 dBFS), then silence until stopped.
        var left = 24_480
        val fed = CountDownLatch(1)
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                    if (left == 0) {
                        fed.countDown()
                        // Holds the reader here until stop, so nothing past the 24,480 samples is
                        // read.
                        while (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) Thread.sleep(1)
                        return 0
                    }
                    val n = minOf(size, left).also { left -= it }
                    // The sign flips every 24 samples, so one cycle is 48 samples, which is 1 kHz
                    // at 48 samples per ms; 8192 of 32768 is the quarter scale.
                    for (i in off until off + n) a[i] = if (i / 24 % 2 == 0) 8192 else -8192
                    return n
                }
            }
        }
        fun fails(function: String) = assertThrows(Exception::class.java) { js("GdVoice", function) }.message
        assertEquals("Voice recording is not active", fails("stop"))
        val uri = js("GdVoice", "start") as String
        assertEquals("Voice recording is already active", fails("start"))
        // Status is only read once every sample has been taken.
        assertTrue(fed.await(10, SECONDS))
        val status = js("GdVoice", "status") as Map<*, *>
        assertEquals(510, status["durationMillis"])
        assertEquals(-12.04, status["metering"] as Double, 0.01)
        assertEquals(uri, js("GdVoice", "stop"))

        val reader = OggFile(FileInputStream(Uri.parse(uri).path!!)).packetReader
        // The first two packets are the Opus header and tags; the rest carry audio.
        val head = OpusInfo(reader.nextPacket)
        OpusTags(reader.nextPacket)
        val audio = generateSequence { reader.nextPacket }.toList()
        val granules = audio.map { it.granulePosition }
        assertEquals(granules.sorted(), granules)
        assertTrue(audio.last().isEndOfStream)
        assertEquals(312, head.preSkip)
        // All samples given and the encoder's look-ahead are decoded, then trimmed to 510 ms.
        assertTrue(audio.size * 960 >= granules.last())
        assertEquals(24_480, granules.last() - head.preSkip)
    }
}
