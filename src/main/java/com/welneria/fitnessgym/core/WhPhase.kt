/*
 * Enumerates the phases a WhState can report, from BREATHING to DONE.
 */
package com.welneria.fitnessgym.core

enum class WhPhase { BREATHING, HOLD, RECOVERY, DONE }
