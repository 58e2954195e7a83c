package com.welneria.fitnessgym.mind

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.welneria.fitnessgym.core.GuidedScript
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads text aloud with Android's TextToSpeech. Each line waits for the engine to finish, but no
 * longer than its estimated speaking time at the rate plus half a second, so a script keeps its
 * pace with or without a voice.
 */
class Speaker(ctx: Context) {
    private val ready = CompletableDeferred<Boolean>()
    private var done: CompletableDeferred<Unit>? = null
    private var waited = false
    /**
     * [ready] is true only when the engine reports SUCCESS.
     */
    private val tts = TextToSpeech(ctx.applicationContext) { ready.complete(it == TextToSpeech.SUCCESS) }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            // Any utterance ending completes the wait of the latest [say] call.
            override fun onDone(id: String?) { done?.complete(Unit) }
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) { done?.complete(Unit) }
        })
    }

    suspend fun say(text: String, rate: Float = 1f) {
        val d = CompletableDeferred<Unit>().also { done = it }
        // The engine gets one wait to start; without one, lines go on silently.
        if (!waited) { withTimeoutOrNull(3000) { ready.await() }; waited = true }
        // An engine that failed or is not yet ready is skipped, but the timed wait below still
        // runs. This keeps the pace without a voice.
        if (ready.isCompleted && ready.await()) {
            tts.setSpeechRate(rate)
            // QUEUE_FLUSH drops any line still being spoken.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "line")
        }
        // For example, 3.0 s of speech at rate 1.5 gives 2000 ms plus 500, so at most 2.5 s.
        withTimeoutOrNull((GuidedScript.speechSec(text) / rate * 1000).toLong() + 500) { d.await() }
    }

    fun shutdown() { tts.stop(); tts.shutdown() }
}
