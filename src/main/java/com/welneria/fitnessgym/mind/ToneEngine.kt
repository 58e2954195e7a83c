package com.welneria.fitnessgym.mind

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.sin

/** A steady sine tone, synthesised like [Sound]'s tones and looped until [stop]. */
object ToneEngine {
    private var track: AudioTrack? = null

    /** Current tone in Hz, or null when quiet. */
    @Volatile var playing: Int? = null
        private set

    @Synchronized
    fun play(hz: Int, gain: Double = 0.2) {
        // Asking for the tone already playing does not restart it.
        if (playing == hz) return
        stop()
        playing = hz
        // [playing] is set even with sound off, so it reflects the tone asked for.
        if (!Sound.enabled) return
        // One second of a whole-Hz sine holds whole cycles, so it loops without a click.
        val rate = 44100
        // With gain 0.2, the peak is about 6553 of 32767. The buffer is two bytes per 16-bit
        // sample, so 88 200 bytes.
        val pcm = ShortArray(rate) { (sin(2 * Math.PI * hz * it / rate) * gain * Short.MAX_VALUE).toInt().toShort() }
        // If the track cannot be built, [track] stays null while [playing] still names the tone.
        track = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(pcm.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
                .apply { write(pcm, 0, pcm.size); setLoopPoints(0, pcm.size, -1); play() }
        }.getOrNull()
    }

    @Synchronized
    fun stop() {
        playing = null
        // Errors from stopping or releasing are ignored, so [track] is always cleared.
        track?.let { runCatching { it.stop(); it.release() } }
        track = null
    }
}
