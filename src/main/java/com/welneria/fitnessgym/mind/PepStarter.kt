/*
 * Eight built-in messages, two each for CONFIDENCE, CALM, GRIT and KINDNESS, none in MINE. Their
 * ids start with "s", so mine is false for every one. Two contain {name}, which spoken fills in.
 */
package com.welneria.fitnessgym.mind

/** Starter messages that come with the app. */
object PepStarter {
    val all = listOf(
        PepMessage("s1", "You showed up today, {name}. That is the hardest part.", PepCategory.CONFIDENCE),
        PepMessage("s2", "You are stronger than you were a month ago.", PepCategory.CONFIDENCE),
        PepMessage("s3", "Breathe in slowly. Breathe out longer. You have time.", PepCategory.CALM),
        PepMessage("s4", "Nothing needs fixing right now. Just this breath.", PepCategory.CALM),
        PepMessage("s5", "One more rep, one more step. Then decide.", PepCategory.GRIT),
        PepMessage("s6", "Hard things are how you get strong, {name}.", PepCategory.GRIT),
        PepMessage("s7", "Be as patient with yourself as you would be with a friend.", PepCategory.KINDNESS),
        PepMessage("s8", "Rest is part of the plan, not a break from it.", PepCategory.KINDNESS),
    )
}
