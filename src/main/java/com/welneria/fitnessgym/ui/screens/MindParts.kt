/*
 * Shared pieces for the mind section: a keep-screen-on effect, a background-sound player and the
 * sound picker. SoundRow writes the choice into MindPrefs, and BackgroundSound collects the same
 * sound state, so the picker and the player stay in step through that shared object. Playback
 * follows composition. A tone starts and stops inside a disposable effect, and a video plays only
 * while its WebView is in the tree.
 */
package com.welneria.fitnessgym.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.welneria.fitnessgym.core.Solfeggio
import com.welneria.fitnessgym.core.YouTube
import com.welneria.fitnessgym.mind.BgSound
import com.welneria.fitnessgym.mind.MindPrefs
import com.welneria.fitnessgym.mind.ToneEngine
import com.welneria.fitnessgym.ui.ChoiceChip
import com.welneria.fitnessgym.ui.SectionTitle
import com.welneria.fitnessgym.ui.theme.Tokens

/**
 * Accent colour that the mind screens use for calm readouts.
 */
object MindColors {
    val calm = Color(0xFF7FC8C2)
}

/** Keeps the screen on while [on]. */
@Composable
fun KeepScreenOn(on: Boolean) {
    val view = LocalView.current
    // Keyed on on, so each change first runs onDispose, which clears the flag, and then applies
    // the new value; leaving composition also clears it.
    DisposableEffect(on) {
        view.keepScreenOn = on
        onDispose { view.keepScreenOn = false }
    }
}

/** Plays the sound chosen in [MindPrefs] while [playing]: a tone, or the saved YouTube link embedded. */
@Composable
fun BackgroundSound(playing: Boolean) {
    // Looks up MindPrefs for the current context and collects its sound state.
    val sound by MindPrefs.get(LocalContext.current).sound.collectAsState()
    when (val s = sound) {
        is BgSound.Tone -> DisposableEffect(playing, s.hz) {
            if (playing) ToneEngine.play(s.hz) else ToneEngine.stop()
            onDispose { ToneEngine.stop() }
        }
        is BgSound.Video -> if (playing) s.link.videoId?.let { id ->
            AndroidView({ c ->
                WebView(c).apply {
                    // Autoplay without a tap needs JavaScript on and
                    // mediaPlaybackRequiresUserGesture set to false.
                    settings.javaScriptEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    // The start parameter is taken from the saved URL through YouTube.startSec.
                    loadUrl("https://www.youtube.com/embed/$id?autoplay=1&start=${YouTube.startSec(s.link.url)}")
                }
            }, Modifier.fillMaxWidth().height(120.dp).testTag("bg_video"), onRelease = { it.destroy() })
        }
        BgSound.None -> Unit
    }
}

/** Chooses the background sound: none, a Solfeggio tone or a saved link; adds and removes links. */
@Composable
fun SoundRow() {
    val prefs = MindPrefs.get(LocalContext.current)
    val sound by prefs.sound.collectAsState()
    val links by prefs.links.collectAsState()
    var url by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    SectionTitle("Background sound")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ChoiceChip("None", sound == BgSound.None, "snd_none") { prefs.setSound(BgSound.None) }
        // A chip is selected when the current sound equals a Tone built from the same hz.
        Solfeggio.tones.forEach { (hz, label) ->
            ChoiceChip("$hz Hz · $label", sound == BgSound.Tone(hz), "snd_tone_$hz") { prefs.setSound(BgSound.Tone(hz)) }
        }
    }
    // Test tags use the list index, so the tags shift when a link is removed.
    links.forEachIndexed { i, l ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Selected only when the current sound is a Video holding this same link.
            ChoiceChip(l.title, (sound as? BgSound.Video)?.link == l, "snd_link_$i") { prefs.setSound(BgSound.Video(l)) }
            IconButton({ prefs.removeLink(l) }, Modifier.testTag("snd_remove_$i")) { Icon(Icons.Filled.Delete, "Remove link", tint = Tokens.textDim) }
        }
    }
    // Editing the URL clears the error from the last add attempt.
    OutlinedTextField(url, { url = it; error = null }, Modifier.fillMaxWidth().testTag("snd_url"), label = { Text("YouTube link") }, singleLine = true)
    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth().testTag("snd_title"), label = { Text("Title (optional)") }, singleLine = true)
    error?.let { Text(it, Modifier.testTag("snd_error"), color = Tokens.prime) }
    // addLink returns an error message or null. The fields clear only on success, so a rejected
    // entry stays for correcting.
    OutlinedButton({ error = prefs.addLink(url, title); if (error == null) { url = ""; title = "" } }, Modifier.testTag("snd_add")) {
        Text("Add link")
    }
}
