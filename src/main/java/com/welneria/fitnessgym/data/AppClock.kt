package com.welneria.fitnessgym.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Replaceable clock and time zone. Defaults to the system clock and zone. */
object AppClock {
    /**
     * Can be swapped out so tests get a fixed time.
     */
    var now: () -> Long = { System.currentTimeMillis() }
    var zone: ZoneId = ZoneId.systemDefault()

    /**
     * Today's date depends on zone, so the same instant can fall on a different day in another
     * zone.
     */
    fun today(): LocalDate = Instant.ofEpochMilli(now()).atZone(zone).toLocalDate()
    fun dateOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
}
