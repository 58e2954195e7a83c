/*
 * Orders full sessions oldest first by the session's start time.
 */
package com.welneria.fitnessgym.data

import com.welneria.fitnessgym.data.db.SessionFull

class SessionsByStartedAt : Comparator<SessionFull> {
    override fun compare(a: SessionFull, b: SessionFull) = compareValues(a.session.startedAt, b.session.startedAt)
}
