package com.welneria.fitnessgym.ui.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welneria.fitnessgym.data.AppClock
import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.mind.BgSound
import com.welneria.fitnessgym.mind.MindPrefs
import com.welneria.fitnessgym.mind.PepCategory
import com.welneria.fitnessgym.mind.PepMessage
import com.welneria.fitnessgym.mind.PepPlayer
import com.welneria.fitnessgym.mind.PepReminder
import com.welneria.fitnessgym.mind.PepStore
import com.welneria.fitnessgym.ui.ChoiceChip
import com.welneria.fitnessgym.ui.Gap
import com.welneria.fitnessgym.ui.PrimaryButton
import com.welneria.fitnessgym.ui.SectionTitle
import com.welneria.fitnessgym.ui.theme.Tokens

/**
 * The second value is the speech rate passed to PepPlayer.play; the stored "speed" preference is
 * an index into this list, defaulting to 1 ("Normal").
 */
private val SPEEDS = listOf("Slower" to 0.75f, "Normal" to 0.9f, "Faster" to 1.1f)
/**
 * Seconds of silence after each message; the stored "gap" value is one of these, not an index.
 */
private val GAPS = listOf(2, 4, 8)
/**
 * Reminder times as minutes after midnight, e.g. 18 * 60 = 1080 is shown as "18:00" and stored as
 * "remind_at".
 */
private val REMIND_AT = listOf(7 * 60, 8 * 60, 12 * 60, 18 * 60, 21 * 60)

// ---------- Editor ---------------------------------------------------------

/**
 * Dialog for writing a new message or editing one of the user's own.
 * [onSave] returns an error message to show, or null when the message was saved.
 */
@Composable
private fun PepEditDialog(
    initial: PepMessage?,
    onDismiss: () -> Unit,
    onSave: (text: String, category: PepCategory) -> String?,
) {
    // Editing starts from the message's own text and category; a new message starts empty in MINE.
    var text by remember { mutableStateOf(initial?.text ?: "") }
    var cat by remember { mutableStateOf(initial?.category ?: PepCategory.MINE) }
    var error by remember { mutableStateOf<String?>(null) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Tokens.bg).imePadding()) {
            Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onDismiss, Modifier.testTag("pep_cancel")) {
                    Icon(Icons.Filled.Close, "Close")
                }
                Text(
                    if (initial == null) "Your own message" else "Edit message",
                    fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
            ) {
                Text(
                    "Write it the way you want to hear it: \"I am…\" or \"You've got this, {name}\". " +
                        "{name} is replaced with your name.",
                    color = Tokens.textDim, fontSize = 13.sp
                )
                Gap(8)
                // Any keystroke clears the last save error, so a stale message never sits under
                // edited text.
                OutlinedTextField(
                    text, { text = it; error = null }, Modifier.fillMaxWidth()
                        .heightIn(min = 140.dp).testTag("pep_input"),
                    label = { Text("Your message") },
                    minLines = 4
                )
                SectionTitle("Category")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    PepCategory.entries.forEach {
                        ChoiceChip(it.label, cat == it, "pep_cat_${it.name.lowercase()}") { cat = it }
                    }
                }
                error?.let {
                    Text(
                        it,
                        Modifier.padding(top = 8.dp).testTag("pep_error"),
                        color = Tokens.prime
                    )
                }
            }
            Column(Modifier.padding(16.dp)) {
                // The dialog stays open while onSave returns an error; closing it is left to the
                // caller on success.
                PrimaryButton("Save", { error = onSave(text, cat) }, testTag = "pep_save")
            }
        }
    }
}

// ---------- Categories -----------------------------------------------------

/** Display label for a filter key: "mix", "fav" or the name of a [PepCategory]. */
private fun filterLabel(f: String) = when (f) {
    "mix" -> "Today's mix"
    "fav" -> "★ Favourites"
    else -> PepCategory.valueOf(f).label
}

// ---------- List -----------------------------------------------------------

@Suppress("LongMethod")
@Composable
fun PepTalkScreen(
    repo: GymRepo,
    back: () -> Unit,
    onPlaying: () -> Unit,
    askNotifications: () -> Unit,
) {
    val ctx = LocalContext.current
    val pep = PepStore.get(ctx)
    val messages by pep.messages.collectAsState()
    val favs by pep.favs.collectAsState()
    val settings by repo.settingsFlow.collectAsState(initial = null)
    val name = settings?.name ?: ""

    // Filter keys are "mix", "fav" or a PepCategory name; filterLabel depends on that.
    var filter by remember { mutableStateOf("mix") }
    var editing by remember { mutableStateOf<PepMessage?>(null) }
    var adding by remember { mutableStateOf(false) }

    // These preferences are read once when the screen first composes and then written back on
    // every change, so local state and PepStore stay in step.
    var speedIndex by remember { mutableIntStateOf(pep.int("speed", 1)) }
    var repeat by remember { mutableIntStateOf(pep.int("repeat", 1)) }
    var gap by remember { mutableIntStateOf(pep.int("gap", 4)) }
    // Stored as 1 or 0 because preferences are kept as ints.
    var remind by remember { mutableStateOf(pep.int("remind_on", 0) == 1) }
    var remindAt by remember { mutableIntStateOf(pep.int("remind_at", 8 * 60)) }

    val today = AppClock.today()
    val streak = pep.streak(today)

    // The list shown and the list played are the same, so the Play button count always matches
    // what is read aloud.
    val shown = when (filter) {
        "mix" -> pep.dailyMix(today, all = messages, favs = favs)
        "fav" -> messages.filter { it.id in favs }
        else -> messages.filter { it.category.name == filter }
    }

    Column(Modifier.fillMaxSize().background(Tokens.bg)) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(back, Modifier.testTag("mind_back")) { Icon(Icons.Filled.ArrowBack, "Back") }
            Text(
                "Pep talk", Modifier.weight(1f).testTag("pep_title"),
                fontSize = 20.sp, fontWeight = FontWeight.Bold
            )
            IconButton({ adding = true }, Modifier.testTag("pep_add")) {
                Icon(Icons.Filled.Add, "Your own message")
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Text(
                when {
                    // Listening today takes priority; a streak of 1 is not shown here since "1
                    // days in a row" adds nothing to the tick.
                    pep.listenedOn(today) ->
                        "Listened today ✓" + if (streak > 1) " · $streak days in a row" else ""
                    // Not yet listened today but a streak exists, e.g. streak 3 reads "3 days in a
                    // row. Keep it going today."
                    streak > 0 -> "$streak day" + (if (streak > 1) "s" else "") +
                        " in a row. Keep it going today."
                    else -> "Kind words, read aloud. A few minutes a day."
                },
                Modifier.testTag("pep_streak"), color = MindColors.calm
            )

            Gap(10)
            // flow of filter chips (mix / fav / each category)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chip test tags are "pep_f_mix", "pep_f_fav" and "pep_f_" plus the lowercased
                // category name.
                listOf("mix", "fav").forEach { key ->
                    ChoiceChip(filterLabel(key), filter == key, "pep_f_$key") { filter = key }
                }
                PepCategory.entries.forEach { c ->
                    ChoiceChip(
                        filterLabel(c.name), filter == c.name, "pep_f_${c.name.lowercase()}"
                    ) { filter = c.name }
                }
            }

            Gap(6)
            if (shown.isEmpty()) {
                Text(
                    when (filter) {
                        "fav" -> "Tap the ☆ on any message to add it here."
                        "MINE" -> "Tap + to write your own, like words from your therapist or a favourite author."
                        else -> "Nothing here yet."
                    },
                    Modifier.padding(vertical = 12.dp).testTag("pep_empty"),
                    color = Tokens.textDim
                )
            }

            // Test tags use the position in the shown list, so they shift when the filter or list
            // changes.
            shown.forEachIndexed { i, m ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(14.dp)).background(Tokens.surface)
                        .padding(start = 14.dp, top = 6.dp, bottom = 6.dp)
                        .testTag("pep_msg"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(m.spoken(name), Modifier.testTag("pep_text_$i"), fontSize = 15.sp)
                        Text(m.category.label, color = Tokens.textDim, fontSize = 12.sp)
                    }
                    val isFav = m.id in favs
                    IconButton({ pep.toggleFav(m.id) }, Modifier.testTag("pep_fav_$i")) {
                        Icon(
                            if (isFav) Icons.Filled.Star else Icons.Filled.StarBorder,
                            if (isFav) "Unfavourite" else "Favourite",
                            tint = if (isFav) Tokens.synergist else Tokens.textDim
                        )
                    }
                    // Only the user's own messages can be edited.
                    if (m.mine) {
                        IconButton({ editing = m }, Modifier.testTag("pep_edit_$i")) {
                            Icon(Icons.Filled.Edit, "Edit")
                        }
                    }
                    // Removing deletes the user's own messages but only hides starter ones; hidden
                    // starters come back via restoreStarters.
                    IconButton({ pep.remove(m) }, Modifier.testTag("pep_remove_$i")) {
                        Icon(
                            if (m.mine) Icons.Filled.Delete else Icons.Filled.VisibilityOff,
                            if (m.mine) "Delete" else "Hide",
                            tint = Tokens.textDim
                        )
                    }
                }
            }

            SectionTitle("Listening")
            Text("Voice speed", color = Tokens.textDim, fontSize = 13.sp)
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                SPEEDS.forEachIndexed { i, (l, _) ->
                    ChoiceChip(l, speedIndex == i, "pep_speed_$i") {
                        // The index is stored rather than the rate, so it must stay a valid index
                        // into SPEEDS.
                        speedIndex = i; pep.putInt("speed", i)
                    }
                }
            }
            Text("Hear each message", color = Tokens.textDim, fontSize = 13.sp)
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                (1..3).forEach { n ->
                    ChoiceChip("$n×", repeat == n, "pep_repeat_$n") {
                        repeat = n; pep.putInt("repeat", n)
                    }
                }
            }
            Text("Quiet pause after each (to repeat it in your head)", color = Tokens.textDim, fontSize = 13.sp)
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                GAPS.forEach { s ->
                    ChoiceChip("$s s", gap == s, "pep_gap_$s") { gap = s; pep.putInt("gap", s) }
                }
            }

            // Opens the system text-to-speech settings; ignored if nothing can handle it.
            TextButton({
                // startActivity throws ActivityNotFoundException when no activity handles this
                // action; runCatching swallows it. NEW_TASK is added because ctx may not be an
                // Activity.
                runCatching {
                    ctx.startActivity(
                        Intent("com.android.settings.TTS_SETTINGS")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }) { Text("Get better voices →  (a natural-sounding voice matters more than you'd think)") }
            Gap(4)
            SoundRow()

            Gap(8)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Daily reminder", Modifier.weight(1f))
                // Turning the switch off also calls schedule with false, which is how the reminder
                // is cancelled.
                Switch(remind, {
                    remind = it; pep.putInt("remind_on", if (it) 1 else 0)
                    // Permission is asked only when turning on; scheduling goes ahead regardless
                    // of the answer.
                    if (it) askNotifications()
                    PepReminder.schedule(ctx, it, remindAt)
                }, Modifier.testTag("pep_remind"))
            }
            // Time chips only show while the reminder is on, so picking a time always schedules
            // with true.
            if (remind) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    REMIND_AT.forEach { m ->
                        ChoiceChip("%d:%02d".format(m / 60, m % 60), remindAt == m, "pep_at_$m") {
                            remindAt = m; pep.putInt("remind_at", m)
                            PepReminder.schedule(ctx, true, m)
                        }
                    }
                }
            }

            if (pep.hiddenCount > 0) {
                TextButton({ pep.restoreStarters() }, Modifier.testTag("pep_restore")) {
                    Text(
                        "Show ${pep.hiddenCount} hidden starter message" +
                            (if (pep.hiddenCount > 1) "s" else "") + " again",
                        color = Tokens.textDim, fontSize = 13.sp
                    )
                }
            }
            Gap(20)
        }
        Column(Modifier.padding(16.dp)) {
            PrimaryButton(
                "Play ${filterLabel(filter).removePrefix("★ ").lowercase()} (${shown.size})",
                {
                    // Messages are resolved with the user's name before playing, so the player
                    // only sees final strings.
                    PepPlayer.play(
                        ctx,
                        shown.map { it.spoken(name) },
                        repeat, gap, SPEEDS[speedIndex].second
                    )
                    onPlaying()
                },
                enabled = shown.isNotEmpty(),
                testTag = "pep_play"
            )
        }
    }

    // One dialog serves both adding and editing; editing is captured in target so the save
    // callback uses the message that opened the dialog.
    if (adding || editing != null) {
        val target = editing
        PepEditDialog(target, { adding = false; editing = null }) { text, cat ->
            val err = pep.save(text, cat, target?.id)
            if (err == null) {
                adding = false; editing = null
                // After saving, the list jumps to the saved category unless the daily mix is
                // showing.
                if (filter != "mix") filter = cat.name // show it where it landed
            }
            err
        }
    }
}

// ---------- Player ---------------------------------------------------------

/** Shows the message [PepPlayer] is reading, with controls for playback. */
@Composable
fun PepPlayScreen(back: () -> Unit) {
    val ctx = LocalContext.current
    // A null state means nothing has been started, and the screen shows "Nothing playing."
    val state by PepPlayer.state.collectAsState()
    val sound by MindPrefs.get(ctx).sound.collectAsState()

    // Keep the screen on while a video background is playing.
    KeepScreenOn(state?.playing == true && sound is BgSound.Video)

    val s = state
    // Keyed on finished so today is marked listened once when playback ends, not on every
    // recomposition.
    var streak by remember { mutableIntStateOf(0) }
    LaunchedEffect(s?.finished) {
        if (s?.finished == true) PepStore.get(ctx).markListened(AppClock.today())
        streak = PepStore.get(ctx).streak(AppClock.today())
    }

    // Leaving the screen stops playback.
    val backAndStop = { PepPlayer.stop(); back() }
    BackHandler(onBack = backAndStop)

    Column(Modifier.fillMaxSize().background(Tokens.bg)) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(backAndStop, Modifier.testTag("mind_back")) { Icon(Icons.Filled.ArrowBack, "Back") }
            Text("Pep talk", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        if (s == null) {
            Text("Nothing playing.", Modifier.padding(16.dp), color = Tokens.textDim)
        } else {
            Column(
                Modifier.weight(1f).padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Background sound follows the playing flag, so pausing also pauses it.
                BackgroundSound(s.playing)
                if (s.finished) {
                    Text(
                        "Done for today ✓",
                        Modifier.testTag("pep_done"), fontSize = 26.sp, fontWeight = FontWeight.Bold
                    )
                    // Read after markListened has run, so today counts toward the streak shown.
                    if (streak > 1) {
                        Text("$streak days in a row", color = MindColors.calm)
                    }
                    Text(
                        "Carry one of those lines with you today.",
                        color = Tokens.textDim, textAlign = TextAlign.Center
                    )
                } else {
                    // index is zero-based; it is shown one-based, e.g. index 0 of 5 items reads "1
                    // of 5".
                    Text(
                        "${s.index + 1} of ${s.items.size}",
                        Modifier.testTag("pep_pos"), color = Tokens.textDim
                    )
                    Gap(20)
                    Text(
                        s.items[s.index],
                        Modifier.testTag("pep_now"), fontSize = 26.sp,
                        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                        lineHeight = 36.sp
                    )
                }
            }
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically) {
                if (s.finished) {
                    PrimaryButton("Done", backAndStop, testTag = "pep_finish")
                } else {
                    // Skip takes a relative step; -1 goes back one message and 1 goes forward.
                    IconButton({ PepPlayer.skip(-1) }, Modifier.testTag("pep_prev")) {
                        Icon(Icons.Filled.SkipPrevious, "Previous")
                    }
                    PrimaryButton(
                        if (s.playing) "Pause" else "Play",
                        {
                            // Branches on the state captured at this composition; the button label
                            // comes from the same value, so the action always matches the label.
                            if (s.playing) PepPlayer.pause() else PepPlayer.resume()
                        },
                        Modifier.weight(1f).padding(horizontal = 12.dp),
                        testTag = "pep_pause"
                    )
                    IconButton({ PepPlayer.skip(1) }, Modifier.testTag("pep_next")) {
                        Icon(Icons.Filled.SkipNext, "Next")
                    }
                }
            }
        }
    }
}
