/*
 * Small Compose pieces shared by the screens: a tagged filter chip, a vertical spacer, a primary
 * button, a section heading and the Page scaffold. Page fills the screen with Tokens.bg and stacks
 * a fixed header row above a column that takes the remaining height and scrolls, so the title
 * stays in place while the content moves.
 */
package com.welneria.fitnessgym.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.fitnessgym.ui.theme.Tokens

/**
 * The testTag argument becomes the chip's Modifier.testTag, so UI tests can find it.
 */
@Composable
fun ChoiceChip(label: String, selected: Boolean, testTag: String, onClick: () -> Unit) =
    FilterChip(selected, onClick, { Text(label) }, Modifier.testTag(testTag))

/**
 * Takes a plain Int and turns it into dp height.
 */
@Composable
fun Gap(dp: Int) = Spacer(Modifier.height(dp.dp))

/**
 * The default modifier fills the width, so a caller who passes its own modifier must set the width
 * again. The testTag is applied even when it is empty.
 */
@Composable
fun PrimaryButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true, testTag: String = "",
) = Button(onClick, modifier.testTag(testTag), enabled) { Text(text) }

/**
 * Fixed top and bottom padding spaces the sections evenly.
 */
@Composable
fun SectionTitle(text: String) =
    Text(text, Modifier.padding(top = 16.dp, bottom = 6.dp), fontSize = 17.sp, fontWeight = FontWeight.Bold)

/** A screen: optional back arrow and title, then scrolling content. */
@Composable
fun Page(title: String, onBack: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().background(Tokens.bg)) {
        // The header sits outside the scrolling column, so it never scrolls away.
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // A non-null onBack shows the tagged back arrow; with null it shows a small spacer
            // instead.
            if (onBack != null) IconButton(onBack, Modifier.testTag("back")) { Icon(Icons.Filled.ArrowBack, "Back") }
            else Spacer(Modifier.padding(6.dp))
            // The Spacer before the title keeps it off the edge when there is no back arrow.
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // weight(1f) gives this column all the height below the header. rememberScrollState keeps
        // the scroll position across recompositions.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), content = content)
    }
