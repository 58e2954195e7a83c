/*
 * Orders groups of history rows newest first by the start time of each group's first row, so no
 * group may be empty.
 */
package com.welneria.fitnessgym.data

import com.welneria.fitnessgym.data.db.HistoryRow

class PerformancesByLatestStart : Comparator<List<HistoryRow>> {
    override fun compare(a: List<HistoryRow>, b: List<HistoryRow>) =
        compareValues(b.first().startedAt, a.first().startedAt)
}
