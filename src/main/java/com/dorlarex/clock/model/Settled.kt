package com.dorlarex.clock.model

/**
 * Outcome of settling a persisted state.
 */
enum class Settled { NONE, MOVED, EXPIRED, RESTORED, INTERRUPTED }
