/*
 * Onboarding answers round-trip through one JSON string: toJson writes every field, and fromJson
 * reads them back, falling back to a default for each field it cannot read.
 */
package com.welneria.fitnessgym.core

import org.json.JSONArray
import org.json.JSONObject

/** What onboarding asks: name, units, equipment, training days per week, interests, excluded exercises. */
data class UserSettings(
    val name: String = "",
    val units: Units = Units.KG,
    val equipment: EquipmentProfile = EquipmentProfile(),
    val days: Int = 3,
    val interests: Set<Interest> = emptySet(),
    val excluded: Set<String> = emptySet(),
) {
    /**
     * Units and interests are stored by enum name, which fromJson matches back against the
     * entries.
     */
    fun toJson(): String = JSONObject()
        .put("name", name).put("units", units.name).put("days", days)
        .put("dumbbells", JSONArray(equipment.dumbbells)).put("machineStep", equipment.machineStep)
        .put("interests", JSONArray(interests.map { it.name }))
        .put("excluded", JSONArray(excluded.toList()))
        .toString()

    companion object {
        /** A blank or broken JSON gives the defaults. */
        fun fromJson(json: String): UserSettings = runCatching {
            val o = JSONObject(json)
            // A missing array key reads as an empty list rather than failing.
            fun strings(k: String) = o.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            val db = o.optJSONArray("dumbbells")
            // An unknown or absent units name falls back to KG, and interest names matching no
            // entry are dropped, without discarding the other fields.
            UserSettings(
                name = o.optString("name"),
                units = runCatching { Units.valueOf(o.optString("units")) }.getOrDefault(Units.KG),
                equipment = EquipmentProfile(
                    db?.let { a -> (0 until a.length()).map { a.getDouble(it) } } ?: emptyList(),
                    o.optDouble("machineStep", 0.0),
                ),
                days = o.optInt("days", 3),
                interests = strings("interests").mapNotNull { n -> Interest.entries.find { it.name == n } }.toSet(),
                excluded = strings("excluded").toSet(),
            )
        }.getOrDefault(UserSettings())
    }
}
