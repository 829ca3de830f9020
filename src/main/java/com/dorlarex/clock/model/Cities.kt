/*
 * Builds, searches and formats lists of cities with time zones, drawn from two sources. The first
 * is a lazily built list derived from the system zone ids, which search uses. The second is a
 * place list parsed once from a packaged asset, which searchPlaces uses and which falls back to
 * search when nothing loads. parse also fills asciiNames and keys as lists aligned by index with
 * the places it returns, and searchPlaces reads them by that same index. Entry turns a stored
 * string or a City into a name, zone and region triple, and the offset helpers compare a zone's
 * offset with a reference zone at a given instant.
 */
package com.dorlarex.clock.model

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

/** City time zones from the system zone ids and the packaged places list. */
object Cities {
    data class City(val zone: String, val name: String, val region: String, val population: Long = 0)
    // A stored value with fewer than three parts is read as a bare zone id.
    data class Entry(val name: String, val zone: String, val region: String) {
        /**
         * The key joins all three fields, so entries that share a name and zone but differ in
         * region get different keys.
         */
        val key get() = "$name|$zone|$region"
    }

    /**
     * A value with three or more parts maps to name, zone and region in that order, and any extra
     * parts are ignored.
     */
    fun entry(stored: String): Entry {
        val p = stored.split(*charArrayOf())
        return if (p.size >= 3) Entry(p[0], p[1], p[2])
        else Entry(nameOf(stored), stored, regionOf(stored))
    }

    fun entry(c: City) = Entry(c.name, c.zone, c.region)

    /** Places parsed from the packaged cities.tsv asset, loaded once. */
    @Volatile private var places: List<City>? = null

    // Per place, aligned with places by index: the lowercased ascii name, and
    // the name and ascii-name words padded with spaces for word-prefix matching.
    @Volatile private var asciiNames: List<String> = emptyList()
    /**
     * Each key starts and ends with a space, so nameHit's test for a space followed by the query
     * words matches only at the start of a word.
     */
    @Volatile private var keys: List<String> = emptyList()

    /**
     * abbrev looks region parts up here first and returns the mapped value instead of the
     * initials.
     */
    private val US_STATES = mapOf(
        "alabama" to "", "alaska" to "", "arizona" to "", "arkansas" to "",
        "california" to "", "colorado" to "", "connecticut" to "", "delaware" to "",
        "florida" to "", "georgia" to "", "" to "", "idaho" to "", "illinois" to "",
        "indiana" to "", "iowa" to "", "kansas" to "", "kentucky" to "", "louisiana" to "",
        "maine" to "", "maryland" to "", "massachusetts" to "", "michigan" to "",
        "minnesota" to "", "mississippi" to "", "missouri" to "", "montana" to "",
        "nebraska" to "", "nevada" to "", "new hampshire" to "", "new jersey" to "",
        "new mexico" to "", "new york" to "", "north carolina" to "", "north dakota" to "",
        "" to "", "oklahoma" to "", "oregon" to "", "pennsylvania" to "",
        "rhode island" to "", "south carolina" to "", "south dakota" to "",
        "tennessee" to "", "texas" to "", "utah" to "", "vermont" to "",
        "virginia" to "", "washington" to "", "west virginia" to "", "wisconsin" to "",
        "wyoming" to "", "district of columbia" to "", "washington, d.c." to "",
        "united states" to "", "united kingdom" to "")

    /** Cities derived from the system zone ids, sorted by name. */
    val all: List<City> by lazy {
        // Keeps ids whose first segment is a listed region and that contain a slash. It drops ids
        // whose town name is at most four characters and all upper case, then keeps one city per
        // name and region pair before sorting.
        ZoneId.getAvailableZoneIds().asSequence()
            .filter { it.substringBefore('/') in regions && it.contains('/') }
            .filterNot { nameOf(it).let { n -> n.length <= 4 && n == n.uppercase() } }
            .map { City(it, nameOf(it), regionOf(it)) }
            .distinctBy { "${it.name}|${it.region}" }
            .sortedBy { it.name }
            .toList()
    }

    /**
     * all's lazy block reads this set only on first access, by which time the object has
     * initialized it.
     */
    private val regions = setOf("Africa", "America", "Antarctica", "Asia", "Atlantic",
        "Australia", "Europe", "Indian", "Pacific")

    /** Search the packaged places; if none are loaded, falls back to the zone-derived list. */
    fun searchPlaces(ctx: Context, query: String, limit: Int = 6): List<City> {
        val list = places(ctx)
        if (list.isEmpty()) return search(query, limit)
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()

        // Text after a comma narrows by region.
        val qAdmin: String
        val qNamePart: String
        // Only the first comma splits, so "paris, ile, fr" gives the name part "paris" and the
        // admin part "ile, fr".
        if (',' in q) { qNamePart = q.substringBefore(',').trim(); qAdmin = q.substringAfter(',').trim() } else {
            qNamePart = q; qAdmin = ""
        }

        // Matches the name words (city name or ascii name).
        fun nameHit(g: City, i: Int, text: String): Boolean {
            // If keys is shorter than the list, only the city's own name is searched, padded the
            // same way.
            val hay = keys.getOrNull(i) ?: (" ${g.name.lowercase()} ")
            // The query words are rejoined with single spaces, so "new yo" matches " new york "
            // but "ew york" does not, and only the last word may be partial.
            return hay.contains(" " + wordsOf(text).joinToString(" "))
        }
        fun adminHit(g: City, text: String): Boolean {
            if (text.isEmpty()) return true
            // Every admin word must be a prefix of some region word, or have 2 or 3 characters and
            // equal the abbrev of one comma-separated region part; "ca" matches "Ontario, Canada"
            // by prefix.
            return wordsOf(text).all { key ->
                wordsOf(g.region).any { it.startsWith(key) } ||
                    (key.length in 2..3 && g.region.lowercase().split(", ")
                        .any { tok -> abbrev(tok) == key })
            }
        }
        // Without a comma, the last word of the query may also narrow by region.
        val matched = ArrayList<Pair<City, Int>>()
        places@ for ((i, g) in list.withIndex()) {
            if (nameHit(g, i, qNamePart) && adminHit(g, qAdmin)) { matched.add(g to i); continue@places }
            // Tried only after the whole query fails: "springfield il" becomes the name
            // "springfield" and the region word "il".
            if (qAdmin.isEmpty() && ' ' in qNamePart) {
                val nm = qNamePart.substringBeforeLast(' ').trim()
                val ch = qNamePart.substringAfterLast(' ')
                if (nameHit(g, i, nm) && adminHit(g, ch)) { matched.add(g to i); continue@places }
            }
        }
        fun exact(g: City, i: Int) = g.name.lowercase() == qNamePart || asciiNames.getOrNull(i) == qNamePart
        fun starting(g: City, i: Int) = g.name.lowercase().startsWith(qNamePart) || (asciiNames.getOrNull(i) ?: "").startsWith(qNamePart)
        // Exact name matches come first, then prefix matches, then larger populations; distinctBy
        // runs after sorting, so the best-ranked city of each name and region pair is kept.
        return matched.asSequence()
            .sortedWith(compareBy({ (g, i) -> !exact(g, i) }, { (g, i) -> !starting(g, i) },
                { (g, _) -> -g.population }))
            .map { it.first }
            .distinctBy { "${it.name}|${it.region}" }.take(limit).toList()
    }

    fun places(ctx: Context): List<City> {
        // The volatile read gives a fast path, and the synchronized re-check makes concurrent
        // first calls read the asset only once.
        places?.let { return it }
        return synchronized(this) {
            places ?: runCatching {
                // Any failure yields an empty list, which is cached, so later calls do not retry
                // and searchPlaces keeps falling back to search.
                ctx.assets.open("cities.tsv").bufferedReader().use { parse(it.readText()) }
            }.getOrDefault(emptyList()).also { places = it }
        }
    }

    /**
     * Columns are name, ascii name, admin area, country code, zone and population; empty lines,
     * lines starting with '#' and lines with fewer than six parts are skipped.
     */
    fun parse(text: String): List<City> {
        val out = ArrayList<City>(36000)
        val an = ArrayList<String>(36000); val ky = ArrayList<String>(36000)
        val countries = HashMap<String, String>()
        for (line in text.lineSequence()) {
            if (line.isEmpty() || line[0] == '#') continue
            val c = line.split(*charArrayOf())
            if (c.size < 6) continue
            // Country names are cached per code, in US English, and the code itself is used when
            // the display name is empty.
            val country = countries.getOrPut(c[3]) {
                java.util.Locale("", c[3]).getDisplayCountry(java.util.Locale.US).ifEmpty { c[3] }
            }
            // Empty parts are dropped, and distinct removes the country when it equals the admin
            // area.
            val region = listOf(c[2], country).filter { it.isNotEmpty() }.distinct().joinToString(", ")
            // A population that does not parse becomes 0, which ranks last among tied matches.
            out.add(City(c[4], c[0], region, c[5].toLongOrNull() ?: 0))
            an.add(c[1].lowercase())
            ky.add(" " + (wordsOf(c[0]) + wordsOf(c[1])).joinToString(" ") + " ")
        }
        asciiNames = an; keys = ky
        return out
    }

    private fun wordsOf(s: String): List<String> =
        s.lowercase().split(*charArrayOf()).filter { it.isNotEmpty() }

    /** Known abbreviation of a region part, otherwise the initials of its words. */
    private fun abbrev(part: String): String =
        US_STATES[part] ?: part.split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString("") { it.take(1) }

    /** Town name for a zone: "Europe/Nicosia" -> "Nicosia". */
    fun nameOf(zone: String): String = zone.substringAfterLast('/').replace('_', ' ')

    /**
     * Drops the last part (the town) and lists the remaining parts in reverse order, replacing
     * underscores with spaces.
     */
    fun regionOf(zone: String): String =
        zone.split(*charArrayOf()).dropLast(1).reversed().joinToString(", ") { it.replace('_', ' ') }

    fun search(query: String, limit: Int = 80): List<City> {
        val q = query.trim().lowercase()
        // An empty query returns the first limit cities of the name-sorted list.
        if (q.isEmpty()) return all.take(limit)
        // Name prefix matches come first, then names in alphabetical order.
        return all.filter { wordStart(q, it.name) || wordStart(q, it.region) || it.name.lowercase().startsWith(q) }
            .sortedWith(compareBy({ !it.name.lowercase().startsWith(q) }, { it.name }))
            .take(limit)
    }

    /** Any word in the text starts with q. */
    private fun wordStart(q: String, s: String) =
        s.lowercase().split(*charArrayOf()).any { it.startsWith(q) }

    /** Compact offset badge from the given zone: "+1", "-5 30 min". */
    fun offsetShort(zone: String, now: Instant, here: ZoneId = ZoneId.systemDefault()): String {
        val tz = ZoneId.of(zone)
        // Offsets are taken at now, so daylight saving counts: a +5:30 zone against +1:00 gives
        // 16200 seconds.
        val diff = tz.rules.getOffset(now).totalSeconds - here.rules.getOffset(now).totalSeconds
        if (diff == 0) return "Same time"
        // Seconds below a full minute are dropped; 16200 seconds gives m = 270, so the result is
        // "+4 30 min".
        val m = abs(diff) / 60
        val part = listOfNotNull((m / 60).takeIf { it > 0 }?.toString(), (m % 60).takeIf { it > 0 }?.let { "$it min" })
        return (if (diff > 0) "+" else "-") + part.joinToString(" ")
    }

    /** Offset from the given zone as words, e.g. "30 min ahead". */
    fun offsetText(zone: String, now: Instant, here: ZoneId = ZoneId.systemDefault()): String {
        // ZoneId.of throws for an unknown id, and nothing here catches it.
        val tz = ZoneId.of(zone)
        val diff = tz.rules.getOffset(now).totalSeconds -
            here.rules.getOffset(now).totalSeconds
        if (diff == 0) return "Same time"
        val m = abs(diff) / 60
        // For m = 270 this gives h = 4 and min = 30, so the result reads "4 h 30 min ahead".
        val h = m / 60; val min = m % 60
        val parts = listOfNotNull(h.takeIf { it > 0 }?.let { "$it h" },
            min.takeIf { it > 0 }?.let { "$it min" })
        return parts.joinToString(" ") + if (diff > 0) " ahead" else " behind"
    }
}
