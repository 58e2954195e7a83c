/*
 * Holds fixed composable content for the workout screen as lambda fields on one object, so each
 * lambda is created once and the same instance is passed on every recomposition instead of a new
 * one. Fields with a RowScope receiver can only be invoked inside a RowScope, such as a button's
 * content slot, while the plain ones fit slots that take no receiver. None of the lambdas capture
 * state, which is what lets them be shared; the only outside values they read are colors from
 * Tokens.
 */
package com.welneria.fitnessgym.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welneria.fitnessgym.ui.theme.Tokens

internal object ComposableSingletonsWorkoutScreen {
    @JvmField
    val finishLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Finish",
            color = Tokens.prime,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * The icon passes a null content description, so accessibility services skip it and announce
     * only the adjacent "Add exercise" text.
     */
    @JvmField
    val addExerciseLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Add, null)
        Text(text = "Add exercise", fontSize = 16.sp)
    }
    @JvmField
    val discardWorkoutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Discard workout", color = Tokens.textDim)
    }
    @JvmField
    val keepGoingLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Keep going")
    }
    @JvmField
    val discardLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Discard",
            color = Tokens.prime,
        )
    }
    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    @JvmField
    val discardTitle: @Composable () -> Unit = {
        Text(text = "Discard this workout?")
    }
    @JvmField
    val minus15Label: @Composable RowScope.() -> Unit = {
        Text(text = "\u221215")
    }
    @JvmField
    val plus15Label: @Composable RowScope.() -> Unit = {
        Text(text = "+15")
    }
    @JvmField
    val skipLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Skip")
    }
    /**
     * This icon has no text beside it, so its content description is the only label screen readers
     * get.
     */
    @JvmField
    val exerciseOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, contentDescription = "Exercise options")
    }
    @JvmField
    val addASetLabel: @Composable () -> Unit = {
        Text(text = "Add a set")
    }
    @JvmField
    val moveUpLabel: @Composable () -> Unit = {
        Text(text = "Move up")
    }
    @JvmField
    val moveDownLabel: @Composable () -> Unit = {
        Text(text = "Move down")
    }
    @JvmField
    val removeFromWorkoutLabel: @Composable () -> Unit = {
        Text(text = "Remove from workout")
    }
    @JvmField
    val neverSuggestLabel: @Composable () -> Unit = {
        Text(text = "Never suggest this")
    }
    @JvmField
    val addSetLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Add, null, modifier = Modifier.size(18.dp))
        Text(text = "Add set")
    }
    /**
     * Both weight icons are sized to 18 dp and show no text, so their content descriptions carry
     * their meaning for accessibility.
     */
    @JvmField
    val lessWeightIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Remove, contentDescription = "Less weight", modifier = Modifier.size(18.dp))
    }
    @JvmField
    val moreWeightIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = "More weight", modifier = Modifier.size(18.dp))
    }
}
