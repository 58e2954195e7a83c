/*
 * An immutable three-component vector of doubles, which Mat3 multiplies.
 */
package com.welneria.fitnessgym.anim

data class Vec3(val x: Double, val y: Double, val z: Double)
