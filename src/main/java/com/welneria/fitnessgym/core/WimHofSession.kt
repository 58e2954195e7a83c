/*
 * Runs a Wim Hof breathing set through breathing, hold, recovery and done phases on
 * caller-supplied timestamps. Each public call first runs advance, which catches up on every phase
 * whose fixed length has passed and starts the next one at the scheduled boundary. state then
 * reports progress in the current phase, while skipToHold, release and stop change phase early.
 * holds gets one duration per ended hold.
 */
package com.welneria.fitnessgym.core

/** Small state machine for a Wim Hof round set. [now] is supplied by the caller. */
class WimHofSession(config: WimHofConfig, startMs: Long) {
    val cfg = config.validated()
    private var phase = WhPhase.BREATHING
    private var round = 1
    private var phaseStart = startMs
    private val holds = ArrayList<Long>()

    private val breathMs get() = (cfg.breathSec * 1000).toLong()

    private fun advance(now: Long) {
        while (true) {
            val e = now - phaseStart
            when (phase) {
                WhPhase.BREATHING -> if (e >= cfg.breaths * breathMs) {
                    // Starting the hold at the boundary, not at now, keeps later phases on
                    // schedule even when polling is late.
                    go(WhPhase.HOLD, phaseStart + cfg.breaths * breathMs)
                } else return
                WhPhase.HOLD -> if (e >= cfg.maxHoldSec * 1000L) {
                    // A hold that runs out is recorded at its full maximum.
                    holds += cfg.maxHoldSec * 1000L
                    go(WhPhase.RECOVERY, phaseStart + cfg.maxHoldSec * 1000L)
                } else return
                WhPhase.RECOVERY -> if (e >= cfg.recoverySec * 1000L) {
                    val t = phaseStart + cfg.recoverySec * 1000L
                    // After the last round's recovery the set ends; otherwise the next round
                    // starts breathing.
                    if (round >= cfg.rounds) { go(WhPhase.DONE, t); return }
                    round++; go(WhPhase.BREATHING, t)
                } else return
                WhPhase.DONE -> return
            }
        }
    }

    private fun go(p: WhPhase, at: Long) { phase = p; phaseStart = at }

    fun state(now: Long): WhState {
        advance(now)
        val e = (now - phaseStart).coerceAtLeast(0)
        return when (phase) {
            WhPhase.BREATHING -> {
                // With breathMs 2000 and e 4500: inBreathMs 500, which is under 1000, so inhale;
                // breath number 3, fraction 0.5.
                val bMs = breathMs; val inBreathMs = e % bMs; val inhale = inBreathMs < bMs / 2
                val half = bMs / 2; val m = (inBreathMs % half).toDouble() / half
                WhState(phase, round, (e / bMs).toInt() + 1, inhale,
                    if (inhale) m else 1 - m, e, 0, holds.toList())
            }
            WhPhase.HOLD -> WhState(phase, round, 0, false, 0.0, e, 0, holds.toList())
            // Whole seconds left: recoverySec 15 and e 2500 give 13.
            WhPhase.RECOVERY -> WhState(phase, round, 0, true, 1.0, e,
                (cfg.recoverySec - (e / 1000).toInt()).coerceAtLeast(0), holds.toList())
            WhPhase.DONE -> WhState(phase, cfg.rounds, 0, false, 0.0, 0, 0, holds.toList())
        }
    }

    /** Jump from breathing straight into the timed hold. */
    fun skipToHold(now: Long) { advance(now); if (phase == WhPhase.BREATHING) go(WhPhase.HOLD, now) }

    /** End the hold, record its duration and move to recovery. */
    fun release(now: Long) {
        advance(now)
        if (phase != WhPhase.HOLD) return
        // A released hold records its length from the hold's start to now.
        holds += (now - phaseStart); go(WhPhase.RECOVERY, now)
    }

    /** Wrap up the whole set. */
    fun stop(now: Long) {
        advance(now)
        if (phase == WhPhase.HOLD) holds += (now - phaseStart)
        go(WhPhase.DONE, now)
    }
}
