package com.welneria.fitnessgym.core

/** User's weight unit with its label and default / machine step sizes. */
enum class Units(val label: String, val defaultStep: Double, val machineStep: Double) {
    KG("kg", 2.5, 5.0),
    LB("lb", 5.0, 10.0);

    /**
     * Pounds to kilograms by dividing by 2.20462, e.g. 100 lb gives about 45.36 kg.
     */
    fun toKg(v: Double): Double = if (this == KG) v else v / 2.20462
}
