/*
 * Defines the fixed set of guided-meditation scripts and a lookup by id. Each line pairs spoken
 * text with a base pause in seconds. GuidedScript.forMinutes multiplies every pause by one shared
 * factor to fit a chosen duration, so the base pauses set the relative rhythm of the silences
 * rather than their final length. Each script's minutes list holds the durations it offers.
 */
package com.welneria.fitnessgym.core

object GuidedScripts {

    /**
     * Builds a GuidedLine from text and a base pause, keeping the script tables short.
     */
    private fun l(text: String, pause: Double) = GuidedLine(text, pause)

    /**
     * Base pauses here add up to 261 seconds. Scaling keeps their proportions, but each result is
     * clamped to 1..180 seconds. At the maximum factor of 8, the 24-second rest near the end would
     * become 192 seconds and is capped at 180, so it loses part of its lead over the other pauses.
     */
    val BODY_SCAN = GuidedScript(
        "bodyscan", "Body scan",
        "Move your attention slowly from your feet to your head, softening each part as you go.",
        listOf(
            l("Welcome. Lie down or sit back somewhere comfortable, and let your eyes close.", 6.0),
            l("Take a slow breath in through your nose, and a long breath out through your mouth.", 6.0),
            l("Once more. In, and let it all go.", 8.0),
            l("Let your breathing find its own rhythm. There is nothing to fix and nowhere to be.", 10.0),
            l("Bring your attention to your feet. Notice your toes, the soles, the heels. Warmth, coolness, tingling, or nothing at all. All of it is fine.", 14.0),
            l("Let your feet grow heavy and soft.", 10.0),
            l("Move up to your ankles and calves. If you find tightness, breathe into it, and let it loosen a little on the out breath.", 14.0),
            l("Now your knees and thighs. Feel how they are supported. You don't have to hold them up.", 14.0),
            l("Notice your hips and lower back. Let them sink down.", 14.0),
            l("Bring your attention to your belly. Feel it rise as you breathe in, and fall as you breathe out.", 16.0),
            l("Move to your chest. Notice your heart beating, steady and faithful, working for you all day without being asked.", 16.0),
            l("Now your upper back and shoulders. They carry a lot. Let them drop, away from your ears.", 14.0),
            l("Let the softness flow down your arms, through your elbows, your wrists, all the way to your fingertips.", 14.0),
            l("Notice your neck and throat. Swallow if you need to, and let them be easy.", 12.0),
            l("Soften your jaw. Let your teeth part slightly and your tongue rest.", 12.0),
            l("Relax your cheeks, the small muscles around your eyes, and your forehead.", 12.0),
            l("Finally, the top of your head. Feel your whole body now, from head to toe, resting and breathing.", 20.0),
            l("If your mind wandered at any point, that's normal. Noticing it is the practice.", 14.0),
            l("Rest here a little longer, just breathing.", 24.0),
            l("Begin to deepen your breath. Wiggle your fingers and toes.", 8.0),
            l("When you're ready, open your eyes. Take this calm with you.", 3.0)
        ), listOf(5, 10, 15, 20)
    )

    /**
     * Base pauses add up to 201 seconds, and this script offers only 5, 10 and 15 minutes. At the
     * minimum factor of 0.4, the shortest pause of 4.0 seconds becomes 1.6 seconds, which is still
     * above the 1-second floor.
     */
    val LOVING_KINDNESS = GuidedScript(
        "kindness", "Loving-kindness",
        "Send warm wishes to yourself, someone you love, someone neutral, and then the whole world.",
        listOf(
            l("Welcome. Sit comfortably, let your shoulders soften, and close your eyes.", 6.0),
            l("Take a few slow breaths, and let each out breath be a little longer than the in breath.", 12.0),
            l("Place a hand on your heart if you like. Feel its warmth.", 8.0),
            l("We start with ourselves. Silently, repeat after me.", 4.0),
            l("May I be safe.", 6.0),
            l("May I be healthy and strong.", 6.0),
            l("May I be at peace with myself.", 6.0),
            l("May I live with ease.", 12.0),
            l("Now picture someone you love easily. See their face, their smile. Send them the same wishes.", 8.0),
            l("May you be safe. May you be healthy and strong.", 8.0),
            l("May you be at peace. May you live with ease.", 14.0),
            l("Now picture someone neutral. Someone you see but don't really know. A neighbour, a cashier, someone at the gym.", 8.0),
            l("They want to be happy, just like you. May you be safe. May you be healthy.", 8.0),
            l("May you be at peace. May you live with ease.", 14.0),
            l("If you're ready, picture someone you find difficult. Only as much as feels okay. You can always come back to yourself.", 10.0),
            l("May you be safe. May you find peace.", 8.0),
            l("May you be free from whatever pain makes you hard to be around.", 14.0),
            l("Now let the circle grow. Everyone in this building, this city, this country, the whole world.", 8.0),
            l("May all beings be safe. May all beings be healthy.", 8.0),
            l("May all beings be at peace. May all beings live with ease.", 18.0),
            l("Come back to yourself once more. May I be kind to myself today.", 12.0),
            l("Take a deep breath in, and let it go. When you're ready, open your eyes.", 3.0)
        ), listOf(5, 10, 15)
    )

    /**
     * byId searches only this list, so a new script must be added here to be found by id.
     */
    val all = listOf(BODY_SCAN, LOVING_KINDNESS)

    /**
     * Returns null for an unknown id. If two scripts shared an id, the one earlier in all would be
     * returned.
     */
    fun byId(id: String): GuidedScript? = all.find { it.id == id }
}
