package com.welneria.fitnessgym.mind

/**
 * Availability of one health-platform destination on this device.
 */
enum class HealthStatus { READY, NOT_INSTALLED, UPDATE_NEEDED, NO_MINDFULNESS }
