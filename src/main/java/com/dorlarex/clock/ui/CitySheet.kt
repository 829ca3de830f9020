package com.dorlarex.clock.ui

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.dorlarex.clock.model.Cities
import java.time.ZoneId

/** Adding a world clock: each change to the search lists the matching cities; a tap adds one. */
class CitySheet(private val host: MainActivity) :
    Design.Sheet(host, "Add city", { host.closeSheet() }) {

    private val results = Design.vertical(host)

    private val query = EditText(host).apply {
        hint = "Search for a city"
        setHintTextColor(Design.INK)
        setTextColor(Design.INK)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f); typeface = Design.REGULAR
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        background = GradientDrawable().apply {
            cornerRadius = Design.dpf(host, 10f)
            setColor(Design.PAPER)
            setStroke(Design.dp(host, 1.5f), Design.INK)
        }
        minHeight = Design.dp(host, 52f)
        setPadding(Design.dp(host, 14f), Design.dp(host, 10f), Design.dp(host, 14f), Design.dp(host, 10f))
        // The list is already there: Search only puts the keyboard away so all of it shows.
        setOnEditorActionListener { _, _, _ -> host.hideKeyboard(); true }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = list(s?.toString() ?: "")
        })
    }

    init {
        body.addView(Design.vertical(host).apply {
            setPadding(Design.dp(host, 20f), Design.dp(host, 16f), Design.dp(host, 20f), Design.dp(host, 8f))
            addView(query, Design.matchWrap())
        })
        body.addView(results, Design.matchWrap())
        // The sheet opens ready to type.
        query.post {
            query.requestFocus()
            host.getSystemService(InputMethodManager::class.java)?.showSoftInput(query, 0)
        }
    }

    private fun list(text: String) {
        results.removeAllViews()
        if (text.isBlank()) return
        val found = Cities.searchPlaces(host, text)
        if (found.isEmpty()) {
            results.addView(Design.text(host, "No city found", 16f).apply {
                setPadding(Design.dp(host, 20f), Design.dp(host, 12f), Design.dp(host, 20f), 0)
            })
            return
        }
        val now = System.currentTimeMillis()
        for (c in found) {
            // The time there tells apart places of the same name.
            val there = runCatching { Format.time(host, now, ZoneId.of(c.zone)) }.getOrDefault("")
            results.addView(Design.row(host, c.name, c.region, Design.digits(host, there, 16f)) { add(c.zone) })
            results.addView(Design.hairline(host))
        }
    }

    // Stored as the bare zone id, which Cities.entry reads back with the zone's own name.
    private fun add(zone: String) {
        host.store.cities = host.store.cities + zone
        host.closeSheet()
    }
}
