package settingssearch

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.braritec.asrkb.R

/** Opens the screen of a search result and, there, brings the found item into sight. */
object SearchNavigator {
    const val EXTRA_ID = "com.braritec.asrkb.extra.SEARCH_ID"
    const val EXTRA_HIGHLIGHT = "com.braritec.asrkb.extra.SEARCH_HIGHLIGHT"
    const val EXTRA_ANCHOR = "com.braritec.asrkb.extra.SEARCH_ANCHOR"
    /** How long the found item stays highlighted. */
    const val HIGHLIGHT_MS = 1500L

    /**
     * id 0 only opens the screen. anchor 0 scrolls to the item itself.
     */
    fun navigate(activity: Activity, target: Class<out Activity>, id: Int, highlight: Boolean, anchor: Int) {
        activity.startActivity(
            Intent(activity, target)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_HIGHLIGHT, highlight)
                .putExtra(EXTRA_ANCHOR, anchor)
        )
    }

    /** Called by a target screen once its views exist: scrolls to the item and highlights it. */
    fun bind(activity: Activity) {
        val intent = activity.intent ?: return
        val id = intent.getIntExtra(EXTRA_ID, 0)
        // 0 is also the default when the extra is absent, so a screen opened normally does nothing
        // here.
        if (id == 0) return
        val item = activity.findViewById<View>(id) ?: return
        val anchorId = intent.getIntExtra(EXTRA_ANCHOR, 0)
        // An anchor id that is not in this layout falls back to the item.
        val anchor = (if (anchorId != 0) activity.findViewById<View>(anchorId) else null) ?: item
        // This is posted so the anchor's width and height are known once layout has run.
        anchor.post { anchor.requestRectangleOnScreen(Rect(0, 0, anchor.width, anchor.height), true) }
        if (!intent.getBooleanExtra(EXTRA_HIGHLIGHT, false)) return
        val before = item.background
        item.background = ColorDrawable(activity.getColor(R.color.searchHighlight))
        // The background from before the highlight comes back after HIGHLIGHT_MS.
        item.postDelayed({ item.background = before }, HIGHLIGHT_MS)
    }
}
