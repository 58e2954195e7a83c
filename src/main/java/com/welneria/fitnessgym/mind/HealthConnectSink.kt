/*
 * Writes mindfulness sessions to Health Connect and reports whether that platform can accept them.
 * status turns the SDK status into a HealthStatus, creating the client only when the SDK is
 * available, and then asks it about the mindfulness feature. hasPermission compares the granted
 * permissions with the single write permission in permissions. write turns each session into a
 * MindfulnessSessionRecord and inserts the whole list in one call; it does not check status or
 * permission itself.
 */
package com.welneria.fitnessgym.mind

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.MindfulnessSessionRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import com.welneria.fitnessgym.data.AppClock
import java.time.Instant

/**
 * Health Connect mindfulness sink.
 *
 * The client is only constructed in [status] after the SDK status is checked.
 */
object HealthConnectSink : HealthSink {

    override val permissions: Set<String> =
        setOf(HealthPermission.getWritePermission(MindfulnessSessionRecord::class))

    override fun status(ctx: Context): HealthStatus = when (HealthConnectClient.getSdkStatus(ctx)) {
        HealthConnectClient.SDK_AVAILABLE -> {
            // Read the provider's mindfulness-session feature status; any failure counts as
            // unsupported.
            val supported = runCatching {
                HealthConnectClient.getOrCreate(ctx).features
                    .getFeatureStatus(HealthConnectFeatures.FEATURE_MINDFULNESS_SESSION)
            }.getOrNull()
            // A failed lookup leaves supported null, which never equals the available status, so
            // it yields NO_MINDFULNESS.
            if (supported == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE) HealthStatus.READY
            else HealthStatus.NO_MINDFULNESS
        }
        // Any other SDK status, including plain unavailability, falls through to NOT_INSTALLED.
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> HealthStatus.UPDATE_NEEDED
        else -> HealthStatus.NOT_INSTALLED
    }

    @Throws(PackageManager.NameNotFoundException::class)
    override suspend fun hasPermission(ctx: Context): Boolean {
        val client = HealthConnectClient.getOrCreate(ctx)
        // containsAll is true only when every requested permission is granted, and it is true for
        // an empty set.
        return client.permissionController.getGrantedPermissions().containsAll(permissions)
    }

    override suspend fun write(ctx: Context, sessions: List<MindfulSession>) {
        val records = sessions.map { s ->
            val start = Instant.ofEpochMilli(s.startMs)
            val end = Instant.ofEpochMilli(s.endMs)
            // Offsets are taken separately at start and end, so a session that crosses a zone-rule
            // change gets the right offset at each end. The record id comes from the start time
            // alone, so a start of 1700000000000 gives "fg-mind-1700000000000", and two sessions
            // starting at the same millisecond share an id.
            MindfulnessSessionRecord(
                startTime = start,
                startZoneOffset = AppClock.zone.rules.getOffset(start),
                endTime = end,
                endZoneOffset = AppClock.zone.rules.getOffset(end),
                metadata = Metadata.activelyRecorded(
                    device = Device(type = Device.TYPE_PHONE),
                    clientRecordId = "fg-mind-${s.startMs}",
                ),
                mindfulnessSessionType = when (s.kind) {
                    // The names do not line up one to one: MEDITATION becomes the unguided type,
                    // and GUIDED becomes the meditation type.
                    MindfulKind.MEDITATION -> MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_UNGUIDED
                    MindfulKind.BREATHING  -> MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_BREATHING
                    MindfulKind.GUIDED     -> MindfulnessSessionRecord.MINDFULNESS_SESSION_TYPE_MEDITATION
                },
                title = s.title,
            )
        }
        HealthConnectClient.getOrCreate(ctx).insertRecords(records)
    }
}
