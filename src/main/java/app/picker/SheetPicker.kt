package app.picker

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.braritec.asrkb.R

/** Pickers that list choices in a dialog; a pick closes it and hands on the picked index. */
object SheetPicker {
    /**
     * bgRes and fgRes are colour resource ids, resolved with getColor when a row is drawn.
     */
    data class Tag(val text: String, val bgRes: Int, val fgRes: Int)
    data class TaggedItem(val label: String, val tags: List<Tag>)
    data class TaggedIndexedItem(val index: Int, val item: TaggedItem)
    data class TaggedGroup(val title: String, val items: List<TaggedIndexedItem>)

    /** A plain list with [selected] marked; [onPick] gets the position picked. */
    fun showList(activity: Activity, titleRes: Int, items: List<String>, selected: Int, onPick: (Int) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(titleRes)
            .setSingleChoiceItems(items.toTypedArray(), selected) { dialog, which ->
                dialog.dismiss()
                // The dialog is dismissed before onPick runs.
                onPick(which)
            }
            .show()
    }

    /**
     * Each group's title, then its items with their tags; the item whose index is [selected] is
     * marked. [onPick] gets the picked item's index.
     */
    fun showGroupedList(activity: Activity, titleRes: Int, groups: List<TaggedGroup>, selected: Int, onPick: (Int) -> Unit) {
        // Titles and items share one row list, so a row's position is not the item's index.
        // Example: groups A[i0, i1] and B[i2] give rows [A, i0, i1, B, i2]; position 4 picks index
        // 2.
        val rows: List<Any> = groups.flatMap { listOf(it.title) + it.items }
        val adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            // Title rows are disabled and cannot be clicked, which is what lets the click handler
            // cast every clicked row to TaggedIndexedItem.
            override fun isEnabled(position: Int) = rows[position] is TaggedIndexedItem
            // convertView is ignored, so every call builds new views.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // 12 dp in pixels: at density 2.0, pad = 24 and the tag padding pad / 3 = 8.
                val pad = (12 * activity.resources.displayMetrics.density).toInt()
                val row = rows[position]
                if (row !is TaggedIndexedItem) {
                    return TextView(activity).apply {
                        text = row.toString()
                        setTypeface(typeface, Typeface.BOLD)
                        setPadding(pad, pad, pad, pad / 2)
                    }
                }
                val tags = LinearLayout(activity)
                for (tag in row.item.tags) {
                    tags.addView(TextView(activity).apply {
                        text = tag.text
                        textSize = 12f
                        setBackgroundColor(activity.getColor(tag.bgRes))
                        setTextColor(activity.getColor(tag.fgRes))
                        setPadding(pad / 3, 0, pad / 3, 0)
                        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = pad / 3 }
                    })
                }
                return LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(pad, pad, pad, pad)
                    // Compared with the item's own index, not its row position.
                    if (row.index == selected) setBackgroundColor(activity.getColor(R.color.pickerSelected))
                    addView(TextView(activity).apply { text = row.item.label; textSize = 18f })
                    addView(tags)
                }
            }
        }
        // A click on an adapter row also closes the dialog.
        AlertDialog.Builder(activity)
            .setTitle(titleRes)
            .setAdapter(adapter) { _, position -> onPick((rows[position] as TaggedIndexedItem).index) }
            .show()
    }
}
