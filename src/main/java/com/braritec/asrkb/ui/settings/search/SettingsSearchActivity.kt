/*
 * Shows a searchable list of settings entries and opens the screen of the one the user taps.
 * onCreate binds the views, builds the rows once from SearchIndex, installs a text watcher, then
 * fills the list with an empty query. Each text change runs filterRows, which scores every row
 * with SearchMatcher, sorts the matches and submits them to the ListAdapter while switching
 * between the list and the empty view. A click hides the keyboard, navigates with highlighting and
 * closes this screen. The rows must be built before the first filterRows call, because rows starts
 * out empty.
 */
package com.braritec.asrkb.ui.settings.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import haptics.KeyHapticHelper
import app.picker.WindowInsetsPadding
import com.braritec.asrkb.R.layout as LayoutIds
import com.braritec.asrkb.R.string as ThemeResIds
import com.braritec.asrkb.R.id as ViewIds
import settingssearch.SearchEntry
import settingssearch.SearchIndex
import settingssearch.SearchMatcher
import settingssearch.SearchNavigator

/**
 * 搜索页：输入关键字，列出匹配的配置项，点击后跳转到对应页面并高亮目标。
 */
class SettingsSearchActivity : BaseActivity() {

    private lateinit var prefs: AsrSettings
    private lateinit var etSearch: TextInputEditText
    private lateinit var rv: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Filled once by buildSearchRows in onCreate and only read after that; until then every filter
     * yields an empty list.
     */
    private var rows: List<Row> = emptyList()

    private class SearchAdapter(
        private val onClick: (View, SearchEntry) -> Unit,
        private val screenTitleProvider: (Int) -> String
    ) : ListAdapter<SearchEntry, SearchAdapter.VH>(diffCallback) {

        companion object {
            /**
             * Uses whatever equals SearchEntry defines for contents, while identity is taken from
             * the target, id and title together.
             */
            private val diffCallback = object : DiffUtil.ItemCallback<SearchEntry>() {
                override fun areContentsTheSame(oldItem: SearchEntry, newItem: SearchEntry): Boolean {
                    return oldItem == newItem
                }
                override fun areItemsTheSame(oldItem: SearchEntry, newItem: SearchEntry): Boolean {
                    return oldItem.target == newItem.target &&
                        oldItem.id == newItem.id &&
                        oldItem.title == newItem.title
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(LayoutIds.item_settings_search, parent, false)
            return VH(itemView, onClick, screenTitleProvider)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(getItem(position))
        }

        class VH(
            itemView: View,
            private val onClick: (View, SearchEntry) -> Unit,
            private val screenTitleProvider: (Int) -> String
        ) : RecyclerView.ViewHolder(itemView) {
            private val tvTitle: TextView = itemView.findViewById(ViewIds.TV_TITLE)
            private val tvScreen: TextView = itemView.findViewById(ViewIds.TV_SCREEN)

            fun bind(entry: SearchEntry) {
                tvTitle.text = entry.title
                // The resolved screen title always leads the second line, and blank path segments
                // are skipped; for example, "Voice" with path ["Advanced", ""] shows "Voice →
                // Advanced".
                val first = screenTitleProvider(entry.titleRes)
                val path = if (entry.path.isNotEmpty()) {
                    buildString {
                        append(first)
                        entry.path.forEach { segment ->
                            if (segment.isNotBlank()) {
                                append(" → ")
                                append(segment)
                            }
                        }
                    }
                } else {
                    first
                }
                tvScreen.text = path
                // Holders are reused, so the listener is set again on every bind to capture the
                // entry now shown.
                itemView.setOnClickListener { v -> onClick(v, entry) }
            }
        }
    }

    /** 一个可搜索条目及其拼接后的搜索文本 */
    private data class Row(
        val entry: SearchEntry,
        val searchText: String
    )

    /**
     * The lambdas run only on click or bind, after onCreate has set prefs, so creating the adapter
     * at field initialisation is fine.
     */
    private val adapter = SearchAdapter(
        onClick = { v, entry ->
            hideKeyboard(v)
            SearchNavigator.navigate(this, entry.target, entry.id, highlight = true, anchor = entry.anchor)
            finish()
        },
        screenTitleProvider = { id -> getString(id) }
    )

    private fun buildSearchRows() {
        val entries = SearchIndex.entries(this)
        rows = entries.map { e ->
            val titleFromRes = try { getString(e.titleRes) } catch (_: Throwable) { "" }
            val extra = e.path.filter { it.isNotBlank() }.joinToString(" ")
            // searchText joins title, non-blank path segments, resource title and non-blank tags
            // with spaces; for example, "Beep", ["Sound"], "Input", ["tone"] gives "Beep Sound
            // Input tone".
            Row(
                entry = e,
                searchText = buildString {
                    append(e.title)
                    if (extra.isNotEmpty()) append(' ').append(extra)
                    if (titleFromRes.isNotBlank()) append(' ').append(titleFromRes)
                    e.tags.forEach { tag -> if (tag.isNotBlank()) append(' ').append(tag) }
                }
            )
        }
    }

    private fun hideKeyboard(view: View) {
        // Also plays a key haptic according to prefs before the keyboard is dismissed.
        KeyHapticHelper.performKeyHaptic(this, prefs, view)
        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun onNavigateBack(v: View) {
        finish()
    }

    private fun showKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        etSearch.let { imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT) }
    }

    private fun filterRows(q: String) {
        val query = q.trim()
        // A query that normalizes to blank shows every entry in index order, without scoring.
        val list = if (SearchMatcher.normalize(query).isBlank()) {
            rows.map { it.entry }
        } else {
            // Sorted ascending by score, then by path depth, then by title; two entries with score
            // 1 and paths of length 0 and 2 list the shallower one first.
            rows.asSequence()
                .mapNotNull { r -> matchRow(query, r) }
                .sortedWith(compareBy<Pair<SearchEntry, Int>>({ it.second }, { it.first.path.size }, { it.first.title }))
                .map { it.first }
                .toList()
        }
        adapter.submitList(list)
        // The empty view and the list are always shown opposite each other.
        tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        rv.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun matchRow(query: String, row: Row): Pair<SearchEntry, Int>? {
        // A null from the matcher drops the row; the title is passed separately from the full text
        // so the matcher can treat it apart.
        val score = SearchMatcher.match(row.entry.title, row.searchText, query) ?: return null
        return row.entry to score
    }

    // === Lifecycle ===

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_settings_search)
        val content = findViewById<View>(android.R.id.content)
        WindowInsetsPadding.INSTANCE.applyWindowInsets(content, false, false)
        prefs = AsrSettings(this)

        val toolbar = findViewById<MaterialToolbar>(ViewIds.TOOLBAR)
        toolbar.setTitle(ThemeResIds.SETTINGS_SEARCH_TITLE)
        toolbar.setNavigationOnClickListener { v -> onNavigateBack(v) }

        // 绑定视图
        etSearch = findViewById(ViewIds.ET_SEARCH)
        rv = findViewById(ViewIds.RV_RESULTS)
        tvEmpty = findViewById(ViewIds.TV_EMPTY)

        rv.layoutManager = LinearLayoutManager(this)
        // Lets items scroll through the padding that the insets helper adds below.
        rv.clipToPadding = false
        rv.adapter = adapter

        // 应用边距
        WindowInsetsPadding.INSTANCE.preservePaddingOnInsets(rv)
        WindowInsetsPadding.INSTANCE.preservePaddingOnInsets(tvEmpty)

        // 自动聚焦输入
        etSearch.requestFocus()
        // Posted so the keyboard request runs after the field is attached and focused; called
        // earlier, the request may be ignored.
        etSearch.post { showKeyboard() }

        // 构建可搜索索引
        buildSearchRows()

        // The watcher goes in before the first fill, and the empty query then shows the full list.
        setupSearchWatcher()
        // 初次填充
        filterRows("")
    }

    private fun setupSearchWatcher() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null Editable counts as an empty query, which shows every entry.
                val q = s?.toString().orEmpty()
                filterRows(q)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
}
