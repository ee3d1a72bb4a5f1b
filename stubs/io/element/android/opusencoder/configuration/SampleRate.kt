// Stand-in for the Opus encoder library's sample rates (its Android native library cannot load on a
// JVM); see OggOpusEncoder.
package io.element.android.opusencoder.configuration

enum class SampleRate(val value: Int) {
  Rate8kHz(8_000),
  Rate12kHz(12_000),
  Rate16kHz(16_000),
  Rate24kHz(24_000),
  Rate48kHz(48_000),
}
