package com.welneria.fitnessgym.anim

/** A leg/arm joint chain. */
data class Limb(val root: Vec3, val mid: Vec3, val end: Vec3, val upperFront: Vec3, val lowerFront: Vec3)
