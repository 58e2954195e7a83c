package com.welneria.fitnessgym

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.test.StandardTestDispatcher

/** A Compose rule whose coroutines come back to the test's thread, as they do to the main thread in the app. */
@OptIn(ExperimentalTestApi::class)
fun composeRule() = createComposeRule(StandardTestDispatcher())

/** Waits for a node with [tag] (or [text]) to exist. */
fun ComposeContentTestRule.await(tag: String? = null, text: String? = null) = waitUntil(10_000) {
    (if (tag != null) onAllNodesWithTag(tag, true) else onAllNodesWithText(text!!, substring = true, useUnmergedTree = true))
        .fetchSemanticsNodes().isNotEmpty()
}

/** Clicks the node with [tag] once it exists (tests give the screen room, so nothing needs scrolling). */
fun ComposeContentTestRule.tap(tag: String) {
    // Waits first so the click does not fail on a node that is not composed yet.
    await(tag)
    // Searches the unmerged tree, so tags inside merged nodes are still found.
    onNodeWithTag(tag, true).performClick()
    // Lets the click's effects settle before the next assertion.
    waitForIdle()
}
