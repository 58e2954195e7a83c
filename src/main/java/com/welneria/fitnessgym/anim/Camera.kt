package com.welneria.fitnessgym.anim

/** Camera looking at the figure (origin) from a direction set by yaw/pitch radians. */
data class Camera(val yaw: Double, val pitch: Double) {
    /**
     * Yaw is applied first about Y, then pitch about X; swapping the factors changes the view for
     * any nonzero pitch.
     */
    private val r = Mat3.rx(pitch) * Mat3.ry(-yaw)

    /** Direction from the figure toward the viewer (third row of the view rotation). */
    val toViewer: Vec3 = Vec3(r.m[6], r.m[7], r.m[8])

    /** Rotate a world point into view space. */
    fun view(p: Vec3): Vec3 = r * p
}
