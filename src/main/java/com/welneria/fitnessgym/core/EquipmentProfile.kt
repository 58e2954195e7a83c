package com.welneria.fitnessgym.core

/** The dumbbells owned and the machine stack's plate step (0 = the unit's default). */
data class EquipmentProfile(val dumbbells: List<Double> = emptyList(), val machineStep: Double = 0.0)
