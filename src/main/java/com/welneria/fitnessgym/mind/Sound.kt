package com.welneria.fitnessgym.mind

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * Centralised feedback sounds and haptics.
 *
 *  - ALERTS ([endAlert]) — segment end: vibration pattern plus a bowl tone played with alarm usage.
 *  - CHIMES ([chime]) — a single soft bowl tone, optionally with a short haptic tap.
 *  Tones are synthesised in code (no bundled audio asset).
 */
object Sound {
    /** Master switch for sound and haptics; when off, the alert and chime counters still advance. */
    @Volatile var enabled: Boolean = true

    /** Counts of alerts and chimes requested, whether or not [enabled] is set. */
    @Volatile var alerts = 0
    @Volatile var chimes = 0

    fun endAlert(ctx: Context) {
        alerts++
        if (!enabled) return
        // Off, on and pause times in ms: three buzzes of 400, 400 and 700 ms; repeat index -1
        // plays once.
        vibrate(ctx, longArrayOf(0, 400, 300, 400, 300, 700))
        playPcm(bowl(seconds = 6.0, gain = 0.45), AudioAttributes.USAGE_ALARM)
    }

    /** Short chime, optionally paired with a haptic tap; played with media usage. */
    fun chime(ctx: Context, haptic: Boolean = true) {
        chimes++
        if (!enabled) return
        if (haptic) vibrate(ctx, longArrayOf(0, 60))
        playPcm(bowl(seconds = 1.6, gain = 0.22, base = 528.0), AudioAttributes.USAGE_MEDIA)
    }

    /** Light haptic tick; no audio. */
    fun tick(ctx: Context) { if (enabled) vibrate(ctx, longArrayOf(0, 35)) }

    @Suppress("DEPRECATION")
    private fun vibrate(ctx: Context, pattern: LongArray) {
        val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        // A missing vibrator or a failing vibrate call is ignored.
        runCatching { vib?.vibrate(VibrationEffect.createWaveform(pattern, -1)) }
    }

    /** Bowl-like tone from inharmonic partials with a short attack and exponential decay. */
    private fun bowl(seconds: Double, gain: Double, base: Double = 262.0): ShortArray {
        val rate = 44100
        // For a 6 s alert this is 264,600 samples.
        val n = (seconds * rate).toInt()
        val partials = listOf(1.0 to 1.0, 2.71 to 0.5, 5.15 to 0.22, 8.43 to 0.09) // (freq×, amp)
        val out = ShortArray(n)
        for (i in 0 until n) {
            val t = i.toDouble() / rate
            var s = 0.0
            for ((m, a) in partials) {
                // Scaling by 6/seconds gives every tone the same decay over its own length; higher
                // partials fade faster.
                val decay = exp(-t * (0.35 * m + 0.6) * (6.0 / seconds))
                s += a * decay * sin(2 * Math.PI * base * m * t + m)
            }
            val attack = min(1.0, t / 0.015)             // ~15ms attack ramp
            // Dividing by 1.8, about the sum of the partial amplitudes (1 + 0.5 + 0.22 + 0.09),
            // keeps the peak near gain times full scale.
            val v = (s * attack * gain / 1.8 * Short.MAX_VALUE).toInt()
            // Clamping to ±32767 stops toShort() from wrapping loud samples.
            out[i] = v.coerceIn(-Short.MAX_VALUE, Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    /**
     * Playback and the sleep run on a daemon thread so the caller never blocks; bowl() runs on the
     * calling thread.
     */
    private fun playPcm(pcm: ShortArray, usage: Int) = Thread {
        runCatching {
            // A static buffer holds the whole clip: two bytes per 16-bit mono sample.
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(44100).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(pcm.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
            track.write(pcm, 0, pcm.size)
            track.play()
            // Waits for the clip length plus a 200 ms margin before release; a 1.6 s chime is
            // 70,560 samples, so it waits 1,800 ms.
            Thread.sleep(pcm.size * 1000L / 44100 + 200)
            track.release()
        }
    }.apply { isDaemon = true }.start()
}
