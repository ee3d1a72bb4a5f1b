/*
 * Records mono 16-bit microphone audio at 48 kHz into an Ogg/Opus file in the app cache, driven
 * from JS by start, stop and a synchronous status poll. start builds the encoder and recorder,
 * then hands both to a capture thread that owns and releases them. stop clears the recording flag,
 * waits for that thread and returns the file URI, or deletes the file on failure. Volatile fields
 * carry progress and any worker error across threads, while lock serialises start and stop.
 */
package ru.nornenix.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Process
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import io.element.android.opusencoder.OggOpusEncoder
import io.element.android.opusencoder.configuration.SampleRate
import java.io.File
import java.util.UUID
import kotlin.math.log10
import kotlin.math.sqrt

class GdVoiceModule : Module() {
  private val lock = Any()

  /**
   * Set only by a successful start and cleared by stop or by start's failure path. A non-null
   * worker marks an active session.
   */
  private var audioRecord: AudioRecord? = null
  private var output: File? = null
  private var worker: Thread? = null

  @Volatile private var recording = false
  @Volatile private var durationMillis = 0
  /**
   * -160 dB is the floor reported for silence and before any audio arrives.
   */
  @Volatile private var meteringDb = -160.0
  @Volatile private var workerFailure: String? = null

  override fun definition() = ModuleDefinition {
    Name("GdVoice")

    AsyncFunction("start") { start() }
    AsyncFunction("stop") { stop() }
    Function("status") {
      mapOf("durationMillis" to durationMillis, "metering" to meteringDb)
    }
  }

  private fun start(): String = synchronized(lock) {
    if (worker != null) throw VoiceCaptureException("Voice recording is already active")

    val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
    val minBufferBytes = AudioRecord.getMinBufferSize(
      RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )
    // getMinBufferSize reports an unsupported configuration as a non-positive value.
    if (minBufferBytes <= 0) throw VoiceCaptureException("48 kHz microphone capture is unavailable")

    val file = File(context.cacheDir, "gd-voice-${UUID.randomUUID()}.ogg")
    val encoder = OggOpusEncoder.create()
    var record: AudioRecord? = null
    try {
      if (encoder.init(file.absolutePath, SampleRate.Rate48kHz) != 0) {
        throw VoiceCaptureException("Cannot initialize Ogg/Opus encoder")
      }
      if (encoder.setBitrate(64_000) != 0) {
        throw VoiceCaptureException("Cannot set Opus bitrate")
      }

      val format = AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(RATE)
        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
        .build()
      // At least four frames of 16-bit samples
      record = AudioRecord.Builder()
        .setAudioSource(MediaRecorder.AudioSource.MIC)
        .setAudioFormat(format)
        .setBufferSizeInBytes(maxOf(minBufferBytes, FRAME_SAMPLES * 2 * 4))
        .build()
      if (record.state != AudioRecord.STATE_INITIALIZED) {
        throw VoiceCaptureException("Microphone recorder could not initialize")
      }

      record.startRecording()
      if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
        throw VoiceCaptureException("Microphone did not start")
      }

      durationMillis = 0
      meteringDb = -160.0
      workerFailure = null
      recording = true
      audioRecord = record
      output = file
      val startedRecord = record
      // From here the worker owns record and encoder, and capture's finally releases them.
      worker = Thread({ capture(startedRecord, encoder) }, "gd-voice-capture").also(Thread::start)
      Uri.fromFile(file).toString()
    } catch (error: Exception) {
      recording = false
      try {
        record?.release()
      } catch (_: Exception) {
      }
      try {
        encoder.release()
      } catch (_: Exception) {
      }
      file.delete()
      audioRecord = null
      worker = null
      output = null
      throw error
    }
  }

  private fun capture(record: AudioRecord, encoder: OggOpusEncoder) {
    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
    val frame = ShortArray(FRAME_SAMPLES)
    var encodedSamples = 0L
    try {
      while (recording) {
        // Each read returns up to one 960-sample frame, which is 20 ms at 48 kHz.
        val count = record.read(frame, 0, frame.size, AudioRecord.READ_BLOCKING)
        if (count <= 0) {
          // A non-positive count after stop has cleared recording is a normal end, not an error.
          if (recording) throw VoiceCaptureException("Microphone read failed ($count)")
          break
        }

        val encodeResult = encoder.encode(frame, count)
        if (encodeResult != 0) {
          throw VoiceCaptureException("Opus encode failed ($encodeResult)")
        }

        encodedSamples += count.toLong()
        // For example, 96,000 encoded samples give 96,000 * 1000 / 48,000 = 2000 ms.
        durationMillis = (encodedSamples * 1_000L / RATE).toInt()

        var sum = 0.0
        for (index in 0 until count) {
          val sample = frame[index] / 32768.0
          sum += sample * sample
        }
        // RMS of samples scaled to [-1, 1) in dBFS, so a full-scale square wave gives 0 dB.
        // All-zero input is pinned to -160, since log10(0) is negative infinity.
        meteringDb = if (sum == 0.0) -160.0 else 20.0 * log10(sqrt(sum / count))
      }
    } catch (error: Exception) {
      // Kept for stop to report. Either way the loop ends and the finally block releases the
      // resources.
      workerFailure = error.message ?: error.javaClass.simpleName
    } finally {
      recording = false
      try {
        record.stop()
      } catch (_: Exception) {
      }
      record.release()
      encoder.release()
    }
  }

  private fun stop(): String = synchronized(lock) {
    val activeWorker = worker ?: throw VoiceCaptureException("Voice recording is not active")
    val activeOutput = output ?: throw VoiceCaptureException("Voice output is missing")

    recording = false
    try {
      // Stopping the recorder here as well as in the worker lets a pending blocking read return.
      audioRecord?.stop()
    } catch (_: Exception) {
    }
    activeWorker.join(5_000)
    // On timeout the fields stay set, so the session still counts as active.
    if (activeWorker.isAlive) throw VoiceCaptureException("Microphone capture did not stop")

    worker = null
    audioRecord = null
    output = null
    val failure = workerFailure
    workerFailure = null
    // A worker error, a missing file or a zero-length file all discard the output and surface as
    // an error.
    if (failure != null || !activeOutput.isFile || activeOutput.length() == 0L) {
      activeOutput.delete()
      throw VoiceCaptureException(failure ?: "Ogg/Opus output is empty")
    }
    Uri.fromFile(activeOutput).toString()
  }

  private companion object {
    const val RATE = 48_000
    /**
     * One 20 ms Opus frame at RATE.
     */
    const val FRAME_SAMPLES = 960
  }
}
