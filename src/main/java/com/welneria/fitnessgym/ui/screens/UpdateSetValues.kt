package com.welneria.fitnessgym.ui.screens

import com.welneria.fitnessgym.data.GymRepo
import com.welneria.fitnessgym.data.db.SetLogEntity

/** Edit a logged set's values in place. */
suspend fun updateSetValues(
    repo: GymRepo, set: SetLogEntity,
    w: Double?, r: Int?, sec: Int?, rir: Int?,
) = repo.updateSet(set.id, w, r, sec, rir)
