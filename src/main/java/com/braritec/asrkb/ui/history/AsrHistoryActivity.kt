package com.braritec.asrkb.ui.history

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.video.VideoPlayer
import asr.VideoTranscriber
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord
import com.braritec.asrkb.store.HistoryMaintenance
import com.braritec.asrkb.ui.BaseActivity
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * The history screen: the stored records newest first, each with its text and note (editable),
 * a check box for deleting, a dislike button and, for a screen recording, a button to play the
 * session or save the recording.
 */
class AsrHistoryActivity : BaseActivity() {

    lateinit var store: AsrHistoryStore
        private set
    lateinit var adapter: HistoryAdapter
        private set
    private lateinit var emptyText: TextView
    private lateinit var loading: ProgressBar
    private lateinit var video: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        setTitle(R.string.historyTitle)
        store = AsrHistoryStore(this)
        adapter = HistoryAdapter()
        emptyText = findViewById(R.id.historyEmpty)
        loading = findViewById(R.id.historyLoading)
        video = findViewById(R.id.historyVideo)
        findViewById<RecyclerView>(R.id.historyList).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        findViewById<Button>(R.id.historyDelete).setOnClickListener {
            // The selection is copied first, so checks changed during the delete do not alter the
            // set being deleted.
            val ids = adapter.selected.toSet()
            if (ids.isNotEmpty()) {
                // The rows take no input until the delete finishes.
                adapter.setBusy(true)
                lifecycleScope.launch(block = DeleteSelected(this, ids))
            }
        }
        refreshEmptyState()
    }

    /** A screen recording's transcript came in (VideoFinalizer) or the history changed (HistoryMaintenance): the list shows it. */
    private val videoDone = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshEmptyState()
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop, so refreshes come only while the screen is
        // visible.
        ContextCompat.registerReceiver(
            this, videoDone, IntentFilter("com.braritec.asrkb.action.VIDEO_TRANSCRIBE_DONE").apply { addAction(HistoryMaintenance.ACTION_HISTORY_CHANGED) },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        unregisterReceiver(videoDone)
        super.onStop()
    }

    /** Reloads the records, newest first, and shows the empty text when there are none. */
    fun refreshEmptyState() {
        lifecycleScope.launch {
            // Records load on the IO dispatcher and are sorted after the switch back to main.
            val records = withContext(Dispatchers.IO, ListAllRecords(this@AsrHistoryActivity))
                .sortedWith(NewestFirstComparator())
            adapter.submit(records)
            emptyText.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    fun setLoading(on: Boolean) {
        loading.visibility = if (on) View.VISIBLE else View.GONE
    }

    fun showVideo(path: String, prepared: VideoPlayer.PreparedVideo?) {
        if (prepared == null) {
            Toast.makeText(this, R.string.historyVideoUnavailable, Toast.LENGTH_SHORT).show()
            return
        }
        Log.i("AsrHistoryActivity", "Play $path: ${prepared.segmentCount} segment(s)")
        // A partial video still plays, with a notice.
        if (!prepared.isComplete) Toast.makeText(this, R.string.historyVideoPartial, Toast.LENGTH_SHORT).show()
        video.visibility = View.VISIBLE
        video.setVideoPath(prepared.file.path)
        video.start()
    }

    /** A session folder: the button plays its segments as one video. */
    fun bindDirectory(record: AsrHistoryRecord, dir: File, button: MaterialButton) {
        button.setText(R.string.historyPlayVideo)
        button.isEnabled = true
        button.setOnClickListener {
            setLoading(true)
            lifecycleScope.launch(Dispatchers.IO, block = PrepareVideo(dir.path, this))
        }
    }

    /** A single recording file: the button saves it to the video service under the record's session. */
    fun bindFile(record: AsrHistoryRecord, file: File, button: MaterialButton) {
        // When the file is missing, the button shows that and stays disabled.
        button.setText(if (file.isFile) R.string.historySaveRecording else R.string.historyFileMissing)
        button.isEnabled = file.isFile
        button.setOnClickListener {
            // Disabled during a save so it cannot start a second one; it is re-enabled whatever
            // the outcome.
            button.isEnabled = false
            lifecycleScope.launch {
                val saver = VideoTranscriber.create(this@AsrHistoryActivity)
                val message = try {
                    // Records without a session use their own id. Only IOException becomes a
                    // failure message; other exceptions are not caught.
                    ProcessFile(saver, record.sessionId ?: record.id, 0, file)(this)
                    getString(R.string.historyRecordingSaved)
                } catch (e: IOException) {
                    getString(R.string.historyRecordingFailed, e.message)
                }
                Toast.makeText(this@AsrHistoryActivity, message, Toast.LENGTH_SHORT).show()
                button.isEnabled = true
            }
        }
    }

    inner class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
        private var items: List<AsrHistoryRecord> = emptyList()
        private var busy = false
        val selected = linkedSetOf<String>()

        fun submit(records: List<AsrHistoryRecord>) {
            items = records
            // Selections are kept only for ids that are still in the list.
            selected.retainAll(records.map { it.id }.toSet())
            notifyDataSetChanged()
        }

        /** While busy (deleting), the rows take no input. */
        fun setBusy(value: Boolean) {
            busy = value
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val select: CheckBox = view.findViewById(R.id.historySelect)
            private val text: TextView = view.findViewById(R.id.historyText)
            private val note: TextView = view.findViewById(R.id.historyNote)
            private val edit: Button = view.findViewById(R.id.historyEdit)
            private val dislike: Button = view.findViewById(R.id.historyDislike)
            private val file: MaterialButton = view.findViewById(R.id.historyFile)
            private val editor: View = view.findViewById(R.id.historyEditor)
            private val editText: EditText = view.findViewById(R.id.historyEditText)
            private val editNote: EditText = view.findViewById(R.id.historyEditNote)
            private val save: Button = view.findViewById(R.id.historyEditSave)

            fun bind(record: AsrHistoryRecord) {
                text.text = record.text
                note.text = record.note.orEmpty()
                note.visibility = if (record.note.isNullOrBlank()) View.GONE else View.VISIBLE
                editor.visibility = View.GONE
                // The old listener is removed first; otherwise, on a recycled row, setting the
                // state would change the selection of the record bound there before.
                select.setOnCheckedChangeListener(null)
                select.isChecked = record.id in selected
                select.setOnCheckedChangeListener { _, on -> if (on) selected += record.id else selected -= record.id }
                for (v in listOf(select, edit, save)) v.isEnabled = !busy
                edit.setOnClickListener {
                    editText.setText(record.text)
                    editNote.setText(record.note.orEmpty())
                    editor.visibility = View.VISIBLE
                    editText.requestFocus()
                }
                save.setOnClickListener {
                    lifecycleScope.launch(block = SaveEditAndNotify(this, itemView.context, this@AsrHistoryActivity,
                        record, editText.text.toString(), editNote.text.toString()))
                }
                // Feedback 2 is the value the dislike button writes; once it is set, the button
                // stays disabled.
                val disliked = record.feedback == 2
                dislike.setText(if (disliked) R.string.historyDisliked else R.string.historyDislike)
                dislike.isEnabled = !busy && !disliked
                dislike.setOnClickListener {
                    lifecycleScope.launch {
                        withContext(Dispatchers.IO, MarkDislike(this@AsrHistoryActivity, record.id, 2))
                        refreshEmptyState()
                    }
                }
                val path = record.folderPath
                // Records without a folder path get no file button.
                file.visibility = if (path.isNullOrBlank()) View.GONE else View.VISIBLE
                if (!path.isNullOrBlank()) {
                    lifecycleScope.launch { BindFileItem(File(path), this@AsrHistoryActivity, record, file)() }
                }
            }

            /** Closes the editor and its keyboard and shows the list as stored. */
            fun dismiss(context: Context) {
                // The keyboard is hidden before the editor goes.
                context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(editText.windowToken, 0)
                editor.visibility = View.GONE
                // The reload drops any unsaved edits in the row.
                refreshEmptyState()
            }
        }
    }
}
