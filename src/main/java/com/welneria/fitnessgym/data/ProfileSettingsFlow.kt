package com.welneria.fitnessgym.data

import com.welneria.fitnessgym.core.UserSettings
import com.welneria.fitnessgym.data.db.ProfileEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted profile to its parsed [UserSettings], or null when there is no profile. */
class ProfileSettingsFlow(private val source: Flow<ProfileEntity?>) : Flow<UserSettings?> {
    override suspend fun collect(collector: FlowCollector<UserSettings?>) {
        // Each profile is mapped only when it arrives, so the source is collected again for every
        // collector.
        source.collect(ProfileSettingsCollector(collector))
    }
}
