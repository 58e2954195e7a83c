/*
 * Lets a collector of user settings receive profile rows by parsing each row's settings JSON, and
 * passes null on when there is no profile.
 */
package com.welneria.fitnessgym.data

import com.welneria.fitnessgym.core.UserSettings
import com.welneria.fitnessgym.data.db.ProfileEntity
import kotlinx.coroutines.flow.FlowCollector

class ProfileSettingsCollector(private val collector: FlowCollector<UserSettings?>) : FlowCollector<ProfileEntity?> {
    override suspend fun emit(value: ProfileEntity?) {
            collector.emit(value?.let { UserSettings.fromJson(it.settingsJson) })
        }
}
