/*
 * Holds two fixed text labels as composable lambdas with a RowScope receiver, so they can only be
 * invoked where row-scoped content is expected.
 */
package com.welneria.fitnessgym.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsTodayScreenKt {

    internal val quickWorkoutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Quick workout (pick exercises as you go)")
    }

    /**
     * Unlike quickWorkoutLabel, this text takes its color from MindColors.calm.
     */
    internal val breatheFirstLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\uD83C\uDF2C  Breathe before you train · 1 round, ~3 min", color = MindColors.calm)
    }
}
