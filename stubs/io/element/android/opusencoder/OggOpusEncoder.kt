// Replacement for the Opus encoder library's OggOpusEncoder, whose work is done by an Android native
// library that cannot load on a JVM. Same calls, 0 for success: mono 16-bit samples are encoded in
// 20 ms Opus frames by the pure-Java Concentus encoder and written as an Ogg Opus file (OpusHead and
// OpusTags headers, audio pages with granule positions) by vorbis-java's Ogg writer. Release flushes
// the encoder's look-ahead with silence and trims the last page's granule to the samples given.
package io.element.android.opusencoder

import io.element.android.opusencoder.configuration.SampleRate
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.FileOutputStream
import org.gagravarr.ogg.OggFile
import org.gagravarr.ogg.OggPacketWriter
import org.gagravarr.opus.OpusAudioData
import org.gagravarr.opus.OpusInfo
import org.gagravarr.opus.OpusTags

class OggOpusEncoder private constructor() {
  private var encoder: OpusEncoder? = null
  private var ogg: OggFile? = null
  private var writer: OggPacketWriter? = null
  private var frame = ShortArray(0)
  private var buffered = 0
  private var granule = 0L
  private var end = 0L
  private var scale = 1
  private val packet = ByteArray(MAX_PACKET_BYTES)

  fun init(filePath: String, sampleRate: SampleRate): Int = runCatching {
    val opus = OpusEncoder(sampleRate.value, CHANNELS, OpusApplication.OPUS_APPLICATION_VOIP)
    val file = OggFile(FileOutputStream(filePath))
    val out = file.packetWriter
    val info = OpusInfo().apply {
      setNumChannels(CHANNELS)
      setSampleRate(sampleRate.value.toLong())
      // Granule positions count 48 kHz samples whatever the input rate.
      preSkip = opus.lookahead * OPUS_GRANULE_RATE / sampleRate.value
    }
    out.bufferPacket(info.write(), true)
    out.bufferPacket(OpusTags().write(), true)
    encoder = opus
    ogg = file
    writer = out
    frame = ShortArray(sampleRate.value / FRAMES_PER_SECOND)
    buffered = 0
    granule = 0
    scale = OPUS_GRANULE_RATE / sampleRate.value
    end = info.preSkip.toLong()
  }.fold({ 0 }, { ERROR })

  fun setBitrate(bitrate: Int): Int {
    val opus = encoder ?: return ERROR
    opus.setBitrate(bitrate)
    return 0
  }

  /** Encodes [count] samples, buffering any part of a frame until the next call. */
  fun encode(samples: ShortArray, count: Int): Int = runCatching {
    var offset = 0
    while (offset < count) {
      val taken = minOf(count - offset, frame.size - buffered)
      samples.copyInto(frame, buffered, offset, offset + taken)
      buffered += taken
      offset += taken
      end += taken * scale
      if (buffered == frame.size) writeFrame()
    }
  }.fold({ 0 }, { ERROR })

  /** Pads and writes frames until the look-ahead is out, then closes the file. */
  fun release() {
    runCatching {
      while (granule < end) {
        frame.fill(0, buffered)
        writeFrame()
      }
      writer?.close()
      ogg?.close()
    }
    encoder = null
    writer = null
    ogg = null
  }

  private fun writeFrame() {
    val opus = checkNotNull(encoder)
    val out = checkNotNull(writer)
    val length = opus.encode(frame, 0, frame.size, packet, 0, packet.size)
    granule += OPUS_GRANULE_RATE / FRAMES_PER_SECOND
    // Flushing before buffering keeps the last packet's page for close to mark end of stream.
    if (out.sizePendingFlush >= PAGE_BYTES) out.flush()
    out.bufferPacket(OpusAudioData(packet.copyOf(length)).write(), minOf(granule, end))
    buffered = 0
  }

  companion object {
    private const val CHANNELS = 1
    private const val FRAMES_PER_SECOND = 50
    private const val OPUS_GRANULE_RATE = 48_000
    private const val MAX_PACKET_BYTES = 1_275
    private const val PAGE_BYTES = 4_096
    private const val ERROR = -1

    fun create() = OggOpusEncoder()
  }
}
