package settingssearch

import android.app.Activity
import androidx.annotation.IdRes
import androidx.annotation.StringRes

/**
 * One searchable setting: the screen that holds it ([target], titled [titleRes]), the view to
 * highlight there ([id]; 0 for the screen as a whole), its [title], the sections on the way to it
 * ([path]), extra words that find it ([tags]) and the view to scroll into sight ([anchor]; 0 for
 * [id] itself).
 */
data class SearchEntry(
    val target: Class<out Activity>,
    @IdRes val id: Int,
    val title: String,
    @StringRes val titleRes: Int,
    val path: List<String>,
    val tags: List<String>,
    @IdRes val anchor: Int,
)
