/*
 * Holds ringing ids and a since value, and round-trips them through the JSON keys "ids" and
 * "since".
 */
package com.dorlarex.clock.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * The ringing state, converted to and from plain org.json.
 */
data class Ringing(val ids: List<Long> = emptyList(), val since: Long = 0) {
    fun toJson(): JSONObject = JSONObject().put("ids", JSONArray(ids)).put("since", since)

    companion object {
        const val TIMER_ID = -1L

        fun fromJson(o: JSONObject?): Ringing {
            // A null object maps to an empty Ringing.
            if (o == null) return Ringing()
            val arr = o.optJSONArray("ids") ?: JSONArray()
            // A missing since reads as 0.
            return Ringing(List(arr.length()) { arr.getLong(it) }, o.optLong("since", 0))
        }
    }
}
