// A stand-in for the one androidx member the app uses (StopwatchPage): androidx is not served by
// the reachable registries.
package androidx.core.view

import android.view.View

var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) { visibility = if (value) View.VISIBLE else View.GONE }
