package com.dorlarex.clock.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The view toolkit every screen is built with: black ink on white paper, so it reads the same on
 * a phone and on an e-paper panel, with touch targets of 48dp and up.
 */
object Design {
    val INK = Color.BLACK
    val PAPER = Color.WHITE
    // Disabled text and strokes: light enough to look off, dark enough to read (4.5:1 on white).
    private val GREY = 0xFF767676.toInt()
    // The fill under a finger.
    private val LIGHT = 0xFFE0E0E0.toInt()
    private val DIM = 0xFF505050.toInt()

    // Family names rather than weights, so the faces resolve on every API level.
    val REGULAR: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val BOLD: Typeface = Typeface.create("sans-serif", Typeface.BOLD)

    fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density).roundToInt()
    fun dpf(ctx: Context, v: Float): Float = v * ctx.resources.displayMetrics.density

    private fun face(weight: Int) = when {
        weight >= 700 -> BOLD
        weight >= 500 -> MEDIUM
        else -> REGULAR
    }

    fun text(ctx: Context, text: String, size: Float, weight: Int = 400, color: Int = INK): TextView =
        TextView(ctx).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            typeface = face(weight)
            setTextColor(color)
        }

    /** Text whose digits all take the same width, so a ticking reading does not jiggle. */
    fun digits(ctx: Context, text: String, size: Float, weight: Int = 400): TextView =
        text(ctx, text, size, weight).apply { fontFeatureSettings = "tnum" }

    fun vertical(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    fun horizontal(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun matchWrap() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )

    fun weighted(weight: Float = 1f) =
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)

    fun gap(ctx: Context, dp: Float) = View(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, dp))
    }

    fun hairline(ctx: Context) = View(ctx).apply {
        setBackgroundColor(INK)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, max(1, dp(ctx, 1f)))
    }

    fun sectionLabel(ctx: Context, text: String) = text(ctx, text, 14f, 700).apply {
        setPadding(dp(ctx, 20f), dp(ctx, 24f), dp(ctx, 20f), dp(ctx, 8f))
    }

    fun rounded(ctx: Context, fill: Int, stroke: Int?, radiusDp: Float, strokeDp: Float = 1.5f) =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dpf(ctx, radiusDp)
            if (stroke != null) setStroke(max(1, dp(ctx, strokeDp)), stroke)
        }

    /** [normal], or [down] while a finger is on the view. */
    private fun pressable(normal: Drawable, down: Drawable) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), down)
        addState(intArrayOf(), normal)
    }

    private fun clear() = ColorDrawable(Color.TRANSPARENT)

    /** A row background: a rule along the bottom edge, and a light fill while pressed. */
    class BottomRule : Drawable() {
        private val paint = Paint().apply { color = INK }
        private var pressed = false
        // No context here: the system density gives the rule one dp.
        private val rule = max(1, Resources.getSystem().displayMetrics.density.roundToInt())

        override fun draw(canvas: Canvas) {
            val b = bounds
            if (pressed) {
                paint.color = LIGHT
                canvas.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), paint)
            }
            paint.color = INK
            canvas.drawRect(b.left.toFloat(), (b.bottom - rule).toFloat(), b.right.toFloat(), b.bottom.toFloat(), paint)
        }

        override fun isStateful() = true

        override fun onStateChange(state: IntArray): Boolean {
            val now = android.R.attr.state_pressed in state
            if (now == pressed) return false
            pressed = now
            invalidateSelf()
            return true
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /** Placeholder icons: one solid shape each, told apart by shape. [word] names the icon
     *  where no text stands beside it. */
    enum class Icon(val word: String) {
        ADD("More"), ALARM("Alarm"), CHECK("Done"), CHEVRON_RIGHT("Open"), CLOSE("Close"),
        DELETE("Delete"), EXPORT("Export"), LAP("Lap"), MINUS("Less"), PAUSE("Pause"),
        PLAY("Start"), RESET("Reset"), SNOOZE("Snooze"), SOUND("Sound"), TIMER("Timer"),
        SETTINGS("Settings"),
    }

    /** Draws [icon] as its shape, filling the middle of the bounds. */
    class IconDrawable(private val icon: Icon, private val sizePx: Int, color: Int) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

        override fun getIntrinsicWidth() = sizePx
        override fun getIntrinsicHeight() = sizePx

        override fun draw(canvas: Canvas) {
            val s = min(bounds.width(), bounds.height()).toFloat()
            canvas.save()
            // Shapes are laid out on a unit square.
            canvas.translate(bounds.exactCenterX() - s / 2, bounds.exactCenterY() - s / 2)
            canvas.scale(s, s)
            if (icon == Icon.CLOSE) canvas.rotate(45f, 0.5f, 0.5f)
            canvas.drawPath(shape(icon), paint)
            canvas.restore()
        }

        private fun shape(icon: Icon): Path = Path().apply {
            when (icon) {
                Icon.ADD, Icon.CLOSE -> {
                    addRect(0.42f, 0.14f, 0.58f, 0.86f, Path.Direction.CW)
                    addRect(0.14f, 0.42f, 0.86f, 0.58f, Path.Direction.CW)
                }
                Icon.MINUS -> addRect(0.14f, 0.42f, 0.86f, 0.58f, Path.Direction.CW)
                Icon.PAUSE -> addRect(0.38f, 0.14f, 0.62f, 0.86f, Path.Direction.CW)
                Icon.DELETE -> addRect(0.2f, 0.2f, 0.8f, 0.8f, Path.Direction.CW)
                Icon.CHECK -> addCircle(0.5f, 0.5f, 0.3f, Path.Direction.CW)
                Icon.PLAY -> poly(0.25f, 0.14f, 0.85f, 0.5f, 0.25f, 0.86f)
                Icon.RESET -> poly(0.75f, 0.14f, 0.15f, 0.5f, 0.75f, 0.86f)
                Icon.EXPORT -> poly(0.14f, 0.8f, 0.5f, 0.16f, 0.86f, 0.8f)
                Icon.TIMER -> poly(0.14f, 0.2f, 0.86f, 0.2f, 0.5f, 0.84f)
                Icon.LAP -> poly(0.5f, 0.12f, 0.88f, 0.5f, 0.5f, 0.88f, 0.12f, 0.5f)
                Icon.CHEVRON_RIGHT -> poly(0.28f, 0.12f, 0.48f, 0.12f, 0.8f, 0.5f, 0.48f, 0.88f, 0.28f, 0.88f, 0.6f, 0.5f)
                Icon.SOUND -> poly(0.14f, 0.38f, 0.42f, 0.38f, 0.82f, 0.14f, 0.82f, 0.86f, 0.42f, 0.62f, 0.14f, 0.62f)
                Icon.SETTINGS -> poly(0.3f, 0.15f, 0.7f, 0.15f, 0.9f, 0.5f, 0.7f, 0.85f, 0.3f, 0.85f, 0.1f, 0.5f)
                Icon.ALARM -> {
                    // An arch: a half disc on a block.
                    moveTo(0.16f, 0.86f)
                    lineTo(0.16f, 0.5f)
                    arcTo(RectF(0.16f, 0.16f, 0.84f, 0.84f), 180f, 180f)
                    lineTo(0.84f, 0.86f)
                    close()
                }
                Icon.SNOOZE -> {
                    // A crescent: a disc with an offset disc taken out.
                    addCircle(0.5f, 0.5f, 0.36f, Path.Direction.CW)
                    op(Path().apply { addCircle(0.68f, 0.38f, 0.3f, Path.Direction.CW) }, Path.Op.DIFFERENCE)
                }
            }
        }

        private fun Path.poly(vararg xy: Float) {
            moveTo(xy[0], xy[1])
            for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
            close()
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /** A decorative icon, sized and ready to go into a LinearLayout. */
    fun icon(ctx: Context, icon: Icon, sizeDp: Float): ImageView = ImageView(ctx).apply {
        setImageDrawable(IconDrawable(icon, dp(ctx, sizeDp), INK))
        layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
    }

    /** An icon button; its word is drawn under the shape, since the shapes are only placeholders. */
    fun iconButton(ctx: Context, icon: Icon, iconDp: Float, sizeDp: Float = 56f, onClick: () -> Unit): ImageView =
        WordButton(ctx, icon.word, dp(ctx, iconDp)).apply {
            setImageDrawable(IconDrawable(icon, dp(ctx, iconDp), INK))
            contentDescription = icon.word
            layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
            background = pressable(clear(), rounded(ctx, LIGHT, null, sizeDp / 2))
            setOnClickListener { onClick() }
        }

    private class WordButton(ctx: Context, private val word: String, private val iconPx: Int) : ImageView(ctx) {
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = INK
            typeface = MEDIUM
            textAlign = Paint.Align.CENTER
        }
        private val wordPx = dpf(ctx, 11f) * ctx.resources.configuration.fontScale

        override fun onDraw(canvas: Canvas) {
            val d = drawable ?: return
            // A long word shrinks to fit the button's width.
            ink.textSize = wordPx
            val fit = width * 0.9f / max(1f, ink.measureText(word))
            if (fit < 1f) ink.textSize = wordPx * fit
            val fm = ink.fontMetrics
            val gap = iconPx * 0.15f
            // Shape and word are centred together.
            val top = ((height - iconPx - gap - (fm.descent - fm.ascent)) / 2).roundToInt()
            val left = (width - iconPx) / 2
            d.setBounds(left, top, left + iconPx, top + iconPx)
            d.draw(canvas)
            canvas.drawText(word, width / 2f, top + iconPx + gap - fm.ascent, ink)
        }
    }

    /**
     * A capsule button: child 0 is its icon (gone when there is none), child 1 its label.
     * Primary is ink on paper reversed; a disabled pill is grey and takes no taps.
     */
    fun pill(
        ctx: Context,
        text: String,
        primary: Boolean,
        icon: Icon?,
        height: Float = 52f,
        textSp: Float = 17f,
        enabled: Boolean = true,
        onClick: () -> Unit,
    ): LinearLayout {
        val fg = when {
            !enabled -> GREY
            primary -> PAPER
            else -> INK
        }
        val r = height / 2
        return horizontal(ctx).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp(ctx, height)
            setPadding(dp(ctx, 12f), 0, dp(ctx, 12f), 0)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, height))
            background = when {
                !enabled -> rounded(ctx, PAPER, GREY, r)
                primary -> pressable(rounded(ctx, INK, null, r), rounded(ctx, DIM, null, r))
                else -> pressable(rounded(ctx, PAPER, INK, r), rounded(ctx, LIGHT, INK, r))
            }
            val iconPx = dp(ctx, textSp * 1.15f)
            addView(ImageView(ctx).apply {
                if (icon != null) setImageDrawable(IconDrawable(icon, iconPx, fg)) else visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(iconPx, iconPx).apply { rightMargin = dp(ctx, 8f) }
            })
            addView(text(ctx, text, textSp, 500, fg).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
            isEnabled = enabled
            if (enabled) setOnClickListener { onClick() }
        }
    }

    /** The row of pills under a page or a sheet. */
    fun actionRow(ctx: Context) = horizontal(ctx).apply {
        setPadding(dp(ctx, 16f), dp(ctx, 10f), dp(ctx, 16f), dp(ctx, 10f))
    }

    /** Puts [pills] in [row], sharing its width evenly. */
    fun setActions(row: LinearLayout, vararg pills: View) {
        row.removeAllViews()
        for ((i, p) in pills.withIndex()) {
            val h = p.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
            row.addView(p, LinearLayout.LayoutParams(0, h, 1f).apply {
                if (i > 0) leftMargin = dp(row.context, 12f)
            })
        }
        row.visibility = if (pills.isEmpty()) View.GONE else View.VISIBLE
    }

    /** A tappable settings-style row: title and optional subtitle, [trailing] at the end. */
    fun row(ctx: Context, title: String, subtitle: String, trailing: View, onClick: () -> Unit): LinearLayout =
        horizontal(ctx).apply {
            minimumHeight = dp(ctx, 64f)
            setPadding(dp(ctx, 20f), dp(ctx, 10f), dp(ctx, 20f), dp(ctx, 10f))
            background = pressable(clear(), ColorDrawable(LIGHT))
            addView(vertical(ctx).apply {
                layoutParams = weighted()
                addView(text(ctx, title, 17f, 500))
                if (subtitle.isNotEmpty()) addView(text(ctx, subtitle, 14f).apply {
                    setPadding(0, dp(ctx, 3f), 0, 0)
                })
            })
            (trailing.parent as? ViewGroup)?.removeView(trailing)
            addView(trailing)
            (trailing.layoutParams as? LinearLayout.LayoutParams)?.let { it.leftMargin = max(it.leftMargin, dp(ctx, 12f)) }
            setOnClickListener { onClick() }
        }

    /** One choice among [labels]; the chosen one is filled. An index of -1 fills none. */
    fun segmented(ctx: Context, labels: List<String>, selectedIndex: Int, onPick: (Int) -> Unit): LinearLayout =
        horizontal(ctx).apply {
            for ((i, label) in labels.withIndex()) {
                val on = i == selectedIndex
                addView(text(ctx, label, 15f, if (on) 700 else 500, if (on) PAPER else INK).apply {
                    gravity = Gravity.CENTER
                    maxLines = 1
                    isSelected = on
                    layoutParams = LinearLayout.LayoutParams(0, dp(ctx, 48f), 1f).apply {
                        if (i > 0) leftMargin = dp(ctx, 6f)
                    }
                    background = if (on) rounded(ctx, INK, null, 24f)
                    else pressable(rounded(ctx, PAPER, INK, 24f), rounded(ctx, LIGHT, INK, 24f))
                    setOnClickListener { onPick(i) }
                })
            }
        }

    /** A switch that only shows [on]: filled with the knob at the end when on, outlined when off. */
    open class Toggle(ctx: Context, on: Boolean) : View(ctx) {
        var on: Boolean = on
            set(v) {
                field = v
                contentDescription = if (v) "On" else "Off"
                invalidate()
            }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val box = RectF()

        init {
            contentDescription = if (on) "On" else "Off"
            layoutParams = LinearLayout.LayoutParams(dp(ctx, 60f), dp(ctx, 48f))
        }

        override fun onDraw(canvas: Canvas) {
            val w = dpf(context, 48f)
            val h = dpf(context, 28f)
            val line = dpf(context, 1.5f)
            box.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
            box.inset(line / 2, line / 2)
            paint.style = Paint.Style.FILL
            paint.color = if (on) INK else PAPER
            canvas.drawRoundRect(box, h / 2, h / 2, paint)
            if (!on) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = line
                paint.color = INK
                canvas.drawRoundRect(box, h / 2, h / 2, paint)
                paint.style = Paint.Style.FILL
            }
            val knob = h / 2 - dpf(context, 5f)
            paint.color = if (on) PAPER else INK
            val cx = if (on) box.right - h / 2 else box.left + h / 2
            canvas.drawCircle(cx, box.centerY(), knob, paint)
        }
    }

    /** A switch that flips on a tap and reports the new state. */
    class OnOff(ctx: Context, on: Boolean, private val onChange: (Boolean) -> Unit) : Toggle(ctx, on) {
        init {
            background = pressable(clear(), rounded(ctx, LIGHT, null, 24f))
            setOnClickListener {
                this.on = !this.on
                onChange(this.on)
            }
        }
    }

    fun scroll(ctx: Context, child: View): ScrollView = ScrollView(ctx).apply {
        // Short content still fills the height, so it can centre itself.
        isFillViewport = true
        addView(child, child.layoutParams ?: FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ))
    }

    /** Pads [view] clear of the status and navigation bars and the keyboard, where the window
     *  draws under them (when it does not, the insets arrive used up and nothing changes). */
    fun insetForSystemBars(view: View) {
        view.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsets.CONSUMED
        }
        view.requestApplyInsets()
    }

    /** Parks key focus on [view] (and brings it back there when a focused field goes away), so
     *  hardware keys reach the activity instead of moving focus around. */
    fun holdKeyFocus(view: View) {
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        // Without this, leaving touch mode would shade the whole focused view.
        view.defaultFocusHighlightEnabled = false
        view.requestFocus()
    }

    /**
     * A two-digit box typed into from a number keyboard or hardware keys. It keeps no text of its
     * own: keys are reported through the callbacks and the owner draws the value with [show].
     */
    class NumberField(
        ctx: Context,
        fieldWidth: Float,
        fieldHeight: Float,
        label: String,
        private val lastField: Boolean,
    ) : TextView(ctx) {
        var onDigits: (String) -> Unit = {}
        var onDelete: () -> Unit = {}
        var onPicked: () -> Unit = {}
        var onFocus: () -> Unit = {}
        var onAction: () -> Unit = {}

        init {
            layoutParams = LinearLayout.LayoutParams(dp(ctx, fieldWidth), dp(ctx, fieldHeight))
            contentDescription = label
            gravity = Gravity.CENTER
            includeFontPadding = false
            typeface = REGULAR
            fontFeatureSettings = "tnum"
            // Two digits fill the width, and no more than three fifths of the height.
            val probe = Paint(paint).apply { textSize = 100f }
            val byWidth = dpf(ctx, fieldWidth) * 0.9f * 100f / probe.measureText("00")
            setTextSize(TypedValue.COMPLEX_UNIT_PX, min(byWidth, dpf(ctx, fieldHeight) * 0.6f))
            isFocusable = true
            isFocusableInTouchMode = true
            defaultFocusHighlightEnabled = false
            paintBox(false)
        }

        /** Draws [value], reversed out when [active]. */
        fun show(value: String, active: Boolean) {
            if (text.toString() != value) text = value
            paintBox(active)
        }

        /** Takes focus for typing, if the field does not hold it already. */
        fun follow() {
            if (!isFocused) requestFocus()
        }

        private fun paintBox(active: Boolean) {
            background = rounded(context, if (active) INK else PAPER, if (active) null else INK, 12f, 1.5f)
            setTextColor(if (active) PAPER else INK)
        }

        // The pick is reported before focus moves, so the owner's focus render sees the new field.
        private fun pick() {
            onPicked()
            if (isFocused) onFocus() else requestFocus()
            context.getSystemService(InputMethodManager::class.java)?.showSoftInput(this, 0)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) performClick()
            return true
        }

        override fun performClick(): Boolean {
            super.performClick()
            pick()
            return true
        }

        override fun onFocusChanged(gained: Boolean, direction: Int, previous: android.graphics.Rect?) {
            super.onFocusChanged(gained, direction, previous)
            // A field without focus is never the one being typed into.
            if (gained) onFocus() else paintBox(false)
        }

        override fun onCheckIsTextEditor() = true

        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
            outAttrs.inputType = InputType.TYPE_CLASS_NUMBER
            outAttrs.imeOptions = (if (lastField) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT) or
                EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
            return object : BaseInputConnection(this, false) {
                override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                    typed(text)
                    return true
                }

                override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                    if (beforeLength > 0) onDelete()
                    return true
                }

                override fun performEditorAction(actionCode: Int): Boolean {
                    onAction()
                    return true
                }
            }
        }

        private fun typed(s: CharSequence) {
            val d = s.filter { it in '0'..'9' }.toString()
            if (d.isNotEmpty()) onDigits(d)
        }

        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
            when (keyCode) {
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> onDigits("${keyCode - KeyEvent.KEYCODE_0}")
                in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> onDigits("${keyCode - KeyEvent.KEYCODE_NUMPAD_0}")
                KeyEvent.KEYCODE_DEL -> onDelete()
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> onAction()
                else -> return super.onKeyDown(keyCode, event)
            }
            return true
        }
    }

    /**
     * A list that shows as many rows as fit its height and turns pages instead of scrolling:
     * an e-paper panel redraws a page once rather than smearing through a scroll. A bar with
     * Previous, "2 / 5" and Next shows when there is more than one page.
     */
    class PagedList(ctx: Context, rowHeightDp: Float, private val build: (Int) -> View) : LinearLayout(ctx) {
        // Rows grow with the font scale, as the rows the pages build do.
        private val rowPx = dp(ctx, rowHeightDp * ctx.resources.configuration.fontScale.coerceAtLeast(1f))
        private val barPx = dp(ctx, 48f)
        private var total = 0
        private var avail = 0
        private var onResize: (() -> Unit)? = null
        private var onPage: (() -> Unit)? = null

        private val rows = vertical(ctx)
        private val prev = pager(ctx, "Previous", Gravity.START or Gravity.CENTER_VERTICAL) { pageBy(-1) }
        private val next = pager(ctx, "Next", Gravity.END or Gravity.CENTER_VERTICAL) { pageBy(1) }
        private val where = text(ctx, "", 15f, 500).apply {
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        }
        private val bar = horizontal(ctx).apply {
            setPadding(dp(ctx, 8f), 0, dp(ctx, 8f), 0)
            addView(prev)
            addView(where)
            addView(next)
            visibility = View.GONE
        }

        init {
            orientation = VERTICAL
            addView(rows, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barPx))
        }

        // All rows that fit, less room for the bar when they don't all fit on one page.
        private fun perPage(): Int {
            if (avail <= 0) return 1
            val all = avail / rowPx
            return max(1, if (total <= all) all else (avail - barPx) / rowPx)
        }

        private fun pages() = max(1, (total + perPage() - 1) / perPage())

        var page: Int = 0
            set(v) { field = v.coerceIn(0, pages() - 1) }

        fun pageOf(i: Int) = i / perPage()
        fun lastPage() { page = pages() - 1 }

        fun setCount(n: Int) {
            total = n
            page = page
        }

        fun pageBy(d: Int) {
            val before = page
            page += d
            if (page == before) return
            render()
            onPage?.invoke()
        }

        fun setOnResize(f: () -> Unit) { onResize = f }
        fun setOnPage(f: () -> Unit) { onPage = f }

        fun render() {
            page = page
            val from = page * perPage()
            val want = (from until min(total, from + perPage())).map(build)
            // Unchanged rows stay put, so an update does not relayout the page.
            if (want != (0 until rows.childCount).map(rows::getChildAt)) {
                rows.removeAllViews()
                for (v in want) {
                    (v.parent as? ViewGroup)?.removeView(v)
                    rows.addView(v)
                }
            }
            bar.visibility = if (pages() > 1) View.VISIBLE else View.GONE
            where.text = "${page + 1} / ${pages()}"
            mark(prev, page > 0)
            mark(next, page < pages() - 1)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            if (h == oldh) return
            // The first row shown stays on the page shown.
            val first = page * perPage()
            avail = h
            page = first / perPage()
            // Rows can't change in the middle of a layout pass.
            post {
                val f = onResize
                if (f != null) f() else render()
            }
        }

        private fun mark(v: TextView, enabled: Boolean) {
            v.isEnabled = enabled
            v.setTextColor(if (enabled) INK else GREY)
        }

        private fun pager(ctx: Context, label: String, gravity: Int, onClick: () -> Unit) =
            text(ctx, label, 15f, 700).apply {
                this.gravity = gravity
                setPadding(dp(ctx, 12f), 0, dp(ctx, 12f), 0)
                minWidth = dp(ctx, 96f)
                layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                background = pressable(clear(), ColorDrawable(LIGHT))
                setOnClickListener { onClick() }
            }
    }

    /**
     * A full-screen sheet over the page: a title bar whose Close calls [onBack], a scrolling
     * [body] and a footer of pills. Not a view itself: MainActivity shows its [view].
     */
    open class Sheet(ctx: Context, title: String, onBack: () -> Unit) {
        val body: LinearLayout = vertical(ctx).apply { setPadding(0, 0, 0, dp(ctx, 16f)) }
        private val scroller = scroll(ctx, body)
        private val foot = actionRow(ctx).apply { visibility = View.GONE }

        val view: View = vertical(ctx).apply {
            setBackgroundColor(PAPER)
            // Taps on empty parts stop here instead of reaching the page beneath.
            isClickable = true
            addView(horizontal(ctx).apply {
                setPadding(0, 0, dp(ctx, 20f), 0)
                background = BottomRule()
                addView(iconButton(ctx, Icon.CLOSE, 20f) { onBack() })
                addView(text(ctx, title, 20f, 700).apply {
                    layoutParams = weighted()
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(dp(ctx, 4f), 0, 0, 0)
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 56f)))
            addView(scroller, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(foot, matchWrap())
        }

        fun footer(vararg views: View) = setActions(foot, *views)

        /** Moves the body by a screenful, for the page keys. */
        fun pageBy(d: Int) {
            scroller.scrollBy(0, d * max(1, scroller.height - dp(scroller.context, 48f)))
        }
    }
}
