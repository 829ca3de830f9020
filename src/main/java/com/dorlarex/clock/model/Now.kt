package com.dorlarex.clock.model

/** A single snapshot of "now": wall-clock time, elapsed time and boot. */
data class Now(val wall: Long, val elapsed: Long, val boot: Int) {
    companion object {
        /** Marks a boot that is not known. */
        const val UNKNOWN_BOOT = -1
    }
}
