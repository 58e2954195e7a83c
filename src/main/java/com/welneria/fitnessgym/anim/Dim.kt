/*
 * Holds fixed figure measurements as shared constants, with shoulder and hip offsets as vectors
 * and each segment length as a double.
 */
package com.welneria.fitnessgym.anim

/** Body dimensions in metres. */
object Dim {
    val SHOULDER = Vec3(0.19, -0.04, 0.0)
    val HIP = Vec3(0.09, -0.06, 0.0)
    const val UPPER_ARM = 0.30
    const val FOREARM = 0.26
    const val HAND = 0.08
    const val THORAX = 0.32
    const val THIGH = 0.43
    const val SHIN = 0.40
    const val NECK = 0.08
    const val HEAD_R = 0.105
    const val LUMBAR = 0.20
}
