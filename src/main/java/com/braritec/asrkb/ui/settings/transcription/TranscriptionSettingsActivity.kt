/*
 * Shows a settings screen where the user picks a transcription speed mode and a polish level, and
 * previews example texts for the active mode in a swipeable pager. onCreate fills the mode
 * dropdown and starts a background warm-up that may fill it again later. It then binds the level
 * views and stores the refresh lambda in refreshSpeedModeViews, which does nothing until then.
 * Every mode or level pick writes to AsrSettings and then runs refreshSpeedModeViewsImpl, which
 * reloads modes and levels from ModeCatalog and recomputes the level field, refined line,
 * description and examples. The modes, levels and examples fields are shared by the adapter
 * callbacks and the page indicator, and they hold whatever the last refresh computed.
 */
package com.braritec.asrkb.ui.settings.transcription

import analytics.Analytics
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import asr.FallbackWarmer
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import app.picker.WindowInsetsPadding
import app.modes.LevelExample
import app.modes.LevelExampleLoader
import app.modes.ModeCatalog
import app.modes.PolishLevel
import app.modes.SpeedModeAdapter
import app.modes.TranscriptionMode
import com.braritec.asrkb.R.layout as LayoutIds
import com.braritec.asrkb.R.string as ThemeResIds
import com.braritec.asrkb.R.id as ViewIds
import settingssearch.SearchNavigator

class TranscriptionSettingsActivity : BaseActivity() {
  private var modeDescView: TextView? = null
  private lateinit var modeView: MaterialAutoCompleteTextView

  // Mode levels pager
  private lateinit var layout: TextInputLayout
  private lateinit var levelView: MaterialAutoCompleteTextView
  private lateinit var pager: ViewPager2
  private lateinit var pageIndicatorView: TextView
  private lateinit var examplesLabelView: TextView
  private lateinit var refinedView: TextView
  private lateinit var descLabelView: TextView
  private lateinit var descView: TextView

  /**
   * Snapshot of the catalog from the last refresh; currentLevelId, getCurrentMode and modeLevels
   * read it, so before the first refresh they see an empty list.
   */
  private var modes: List<TranscriptionMode> = emptyList()
  /**
   * Kept in the same order as the level dropdown items set in the same refresh, so onLevelPicked
   * can map a dropdown position straight into this list.
   */
  private var levels: List<PolishLevel> = emptyList()
  private var examples: List<LevelExample> = emptyList()
  /**
   * Loaded once in bindLevelViews; examples holds the subset that ModeCatalog matches to the
   * current mode.
   */
  private var levelExamples: List<LevelExample> = emptyList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_transcription_settings)
    // Apply window insets
    WindowInsetsPadding.INSTANCE.applyWindowInsets(findViewById(android.R.id.content), true, true)

    findViewById<MaterialToolbar>(ViewIds.toolbar)?.setNavigationOnClickListener { finish() }

    val prefs = AsrSettings(this)

    // Speed modes
    modeDescView = findViewById(ViewIds.speedModeDesc)
    modeView = findViewById(ViewIds.speedModeDropdown)
    populateSpeedModes(prefs)
    // Background warm-up for speed modes
    // The callback can arrive after the screen has closed, so the list is rebuilt on the UI thread
    // and only while the activity is still alive.
    FallbackWarmer.warmModes(this, lifecycleScope, prefs) {
      runOnUiThread { if (!isFinishing && !isDestroyed) populateSpeedModes(prefs) }
    }

    // Polish levels - store refresh callback
    refreshSpeedModeViews = bindLevelViews(prefs)
    // First real refresh, now that bindLevelViews has bound every level view.
    refreshSpeedModeViews()

    SearchNavigator.bind(this)
  }

  /**
   * Assigned in bindLevelViews; refreshSpeedModeViewsImpl uses it, and it only runs through the
   * lambda that bindLevelViews returns.
   */
  private lateinit var adapter: SpeedModeAdapter

  /**
   * Runs once from onCreate, before the level views are bound, so its refreshSpeedModeViews call
   * does nothing then. It runs again from the warm-up callback, when that call does a full
   * refresh.
   */
  private fun populateSpeedModes(prefs: AsrSettings) {
    val list = ModeCatalog.INSTANCE.loadModes(this, prefs)
    val titles = ModeCatalog.INSTANCE.toKeyArray(list)
    modeView.setSimpleItems(titles)
    ModeCatalog.INSTANCE.applyActiveMode(list, prefs)
    val idx = ModeCatalog.INSTANCE.findActiveIndex(list, prefs)
    // Relies on findActiveIndex returning an index inside list.
    val m = list[idx]
    modeView.setText(titles[idx], false)
    modeDescView?.text = m.desc
    refreshSpeedModeViews()
    // The listener is replaced on each call, so it always uses the list from the latest
    // population; a position outside that list falls back to the catalog's default index.
    modeView.setOnItemClickListener { _, _, position, _ ->
      val before = prefs.modeSpeed + "/" + prefs.modeProfile + (if (!prefs.isAutoSelect) " (explicit)" else " (default)")
      val picked = if (position in list.indices) list[position] else list[ModeCatalog.INSTANCE.findDefaultIndex(list)]
      picked.applyToPrefs(prefs, true)
      modeDescView?.text = picked.desc
      refreshSpeedModeViews()
      // Any analytics error is swallowed, so the mode change already written to prefs and the
      // refreshed views stay as they are.
      try {
        Analytics.logEvent(
          this@TranscriptionSettingsActivity,
          "settings",
          "speed_mode_changed",
          mapOf(
            "from" to before,
            "picked" to "${picked.speed}/${picked.profile}",
            "id" to picked.id,
            "storedNow" to "${prefs.modeSpeed}/${prefs.modeProfile}",
          )
        )
      } catch (_: Throwable) {}
    }
  }

  // No-op until the level pager is set up
  private var refreshSpeedModeViews: () -> Unit = {}
  /**
   * Binds the level and example views and builds the adapter. The adapter's lambdas read activity
   * state each time they are called, not when they are created.
   */
  private fun bindLevelViews(prefs: AsrSettings): () -> Unit {
    layout = findViewById(ViewIds.levelLayout)
    levelView = findViewById(ViewIds.levelDropdown)
    pager = findViewById(ViewIds.examplesPager)
    pageIndicatorView = findViewById(ViewIds.pageIndicator)
    examplesLabelView = findViewById(ViewIds.examplesLabel)
    refinedView = findViewById(ViewIds.refinedText)
    descLabelView = findViewById(ViewIds.modeDescLabel)
    descView = findViewById(ViewIds.modeDescText)
    levelExamples = LevelExampleLoader.INSTANCE.loadExamples(this)

    // The adapter reports picks back through selectLevel, so a level chosen in the pager follows
    // the same path as one chosen in the dropdown.
    adapter = SpeedModeAdapter(
      currentLevelId = { currentLevelId(prefs) },
      modeLevels = { modeLevels(prefs) },
      onLevelSelected = { id -> selectLevel(prefs, id) }
    )
    levelView.setOnItemClickListener { _, _, position, _ -> onLevelPicked(prefs, position) }

    pager.adapter = adapter
    pager.offscreenPageLimit = 1
    pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
      override fun onPageSelected(position: Int) {
        // Page numbers change on every swipe; the resize is posted so it runs after the new page
        // has been laid out.
        updatePageIndicator()
        // Resize pager height to current page content
        pager.post { schedulePagerResize(pager) }
      }
    })
    return { refreshSpeedModeViewsImpl(prefs) }
  }

  private fun onLevelPicked(prefs: AsrSettings, position: Int) {
    // A position with no matching level is ignored and prefs stay unchanged.
    val item = levels.getOrNull(position) ?: return
    selectLevel(prefs, item.id)
  }

  private fun refreshSpeedModeViewsImpl(prefs: AsrSettings) {
    modes = ModeCatalog.INSTANCE.loadModes(this, prefs)
    levels = ModeCatalog.INSTANCE.levelsForActive(modes, prefs)
    val currentKey = currentLevelId(prefs)
    layout.visibility = if (levels.isEmpty()) View.GONE else View.VISIBLE
    if (levels.isNotEmpty()) {
      // When the stored id is not among this mode's levels, the last level is shown without
      // changing prefs; for levels a, b, c and stored id x, c is shown.
      val currentLevel = levels.firstOrNull { it.id == currentKey } ?: levels.last()
      val titles = levels.map { it.title }.toTypedArray()
      levelView.setSimpleItems(titles)
      levelView.setText(currentLevel.title, false)
      // An empty level description falls back to a generic string, so the helper text always has
      // something to show.
      val desc = if (currentLevel.desc.isNotEmpty()) currentLevel.desc else getString(ThemeResIds.defaultLevelDesc)
      layout.helperText = desc
    }
    // refined line
    val refined = ModeCatalog.INSTANCE.findModeForLevel(modes, prefs, "refined")
    refinedView.visibility = if (refined == null) View.GONE else View.VISIBLE
    if (refined != null) {
      refinedView.text = getString(ThemeResIds.refinedLevelFormat, refined.second.title, refined.first.title)
    }
    // model desc line
    val curMode = getCurrentMode(prefs)
    // Empty when no current mode exists, which hides the label and the text together.
    val desc = curMode?.let { ModeCatalog.INSTANCE.levelsAboutText(it) }.orEmpty()
    descLabelView.visibility = if (desc.isNotEmpty()) View.VISIBLE else View.GONE
    descView.visibility = descLabelView.visibility
    descView.text = desc
    // examples bind and indicator update
    examples = curMode?.let { ModeCatalog.INSTANCE.matchExamples(it, levelExamples) } ?: emptyList()
    val hasExamples = examples.isNotEmpty()
    examplesLabelView.visibility = if (hasExamples) View.VISIBLE else View.GONE
    pager.visibility = examplesLabelView.visibility
    pageIndicatorView.visibility = examplesLabelView.visibility
    if (hasExamples) {
      adapter.submit(examples)
      // Resets to the first page when the new list is shorter; currentItem 4 with 3 examples jumps
      // to page 0.
      if (pager.currentItem >= examples.size) pager.setCurrentItem(0, false)
      updatePageIndicator()
      // After data set or level changes, adjust pager height for current page
      pager.post { schedulePagerResize(pager) }
    }
  }

  /**
   * Shows a one-based position, so currentItem 0 of 3 examples is passed as 1 and 3.
   */
  private fun updatePageIndicator() {
    pageIndicatorView.text = getString(
      ThemeResIds.pageIndicatorFormat,
      (pager.currentItem + 1),
      examples.size
    )
  }

  /**
   * ViewPager2's first child is its internal RecyclerView. The current page is measured at the
   * pager's width with unbounded height, and the pager takes that height. If the page is not laid
   * out yet or the pager has no width, it returns without changing anything.
   */
  private fun schedulePagerResize(pager: ViewPager2) {
    val rv = pager.getChildAt(0) as? RecyclerView ?: return
    val lm = rv.layoutManager ?: return
    val current = lm.findViewByPosition(pager.currentItem) ?: return
    if (pager.width <= 0) return
    // Measure to target width
    val wSpec = View.MeasureSpec.makeMeasureSpec(pager.width, View.MeasureSpec.EXACTLY)
    val hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    current.measure(wSpec, hSpec)
    val newH = current.measuredHeight
    // The height is only set when it changes, so repeated calls with the same page do not request
    // layout again.
    if (newH > 0 && pager.layoutParams.height != newH) {
      pager.layoutParams = pager.layoutParams.apply { height = newH }
    }
  }

  /**
   * Resolved against the cached modes, so it reflects the last refresh and not a fresh catalog
   * load.
   */
  private fun currentLevelId(prefs: AsrSettings): String {
    return ModeCatalog.INSTANCE.resolveLevelId(modes, prefs)
  }

  private fun getCurrentMode(prefs: AsrSettings): TranscriptionMode? {
    if (modes.isEmpty()) return null
    val idx = ModeCatalog.INSTANCE.findActiveIndex(modes, prefs)
    return modes[idx]
  }

  private fun modeLevels(prefs: AsrSettings): List<PolishLevel> {
    // Falls back to the catalog's default levels when no modes are cached.
    return getCurrentMode(prefs)?.levels ?: ModeCatalog.INSTANCE.defaultLevels
  }

  private fun selectLevel(prefs: AsrSettings, id: String) {
    prefs.levelId = id
    // A picked level is explicit, so the catalog's automatic selection no longer clears it.
    prefs.isAutoSelect = false
    // Refreshes at once so the dropdown text, helper text and examples show the newly chosen
    // level.
    refreshSpeedModeViewsImpl(prefs)
  }


}
