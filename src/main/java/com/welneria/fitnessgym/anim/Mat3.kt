package com.welneria.fitnessgym.anim

import kotlin.math.cos
import kotlin.math.sin

/** 3×3 matrix, row-major in [m]. */
class Mat3(val m: DoubleArray) {
    /**
     * Row r of this matrix times column c of [o]; used on a vector, (this × o) applies [o] first.
     */
    operator fun times(o: Mat3) = Mat3(DoubleArray(9) { i ->
        val r = i / 3; val c = i % 3
        m[r * 3] * o.m[c] + m[r * 3 + 1] * o.m[3 + c] + m[r * 3 + 2] * o.m[6 + c]
    })

    /**
     * Treats [v] as a column vector, so it is rotated by this matrix.
     */
    operator fun times(v: Vec3) = Vec3(
        m[0] * v.x + m[1] * v.y + m[2] * v.z,
        m[3] * v.x + m[4] * v.y + m[5] * v.z,
        m[6] * v.x + m[7] * v.y + m[8] * v.z,
    )

    companion object {
        /** Rotation about X by [a] radians. */
        fun rx(a: Double) = Mat3(doubleArrayOf(1.0, 0.0, 0.0, 0.0, cos(a), -sin(a), 0.0, sin(a), cos(a)))

        /** Rotation about Y by [a] radians. */
        fun ry(a: Double) = Mat3(doubleArrayOf(cos(a), 0.0, sin(a), 0.0, 1.0, 0.0, -sin(a), 0.0, cos(a)))
    }
}
