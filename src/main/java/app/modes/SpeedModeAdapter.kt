package app.modes

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braritec.asrkb.R

/**
 * Pages of level examples for a ViewPager2: each page shows what was said and its text at every
 * level of the current mode ([modeLevels]) that the example has. The current level
 * ([currentLevelId]) is marked; tapping a level's line picks that level ([onLevelSelected]).
 */
class SpeedModeAdapter(
    private val currentLevelId: () -> String,
    private val modeLevels: () -> List<PolishLevel>,
    private val onLevelSelected: (String) -> Unit,
) : RecyclerView.Adapter<SpeedModeAdapter.Page>() {

    private var items: List<LevelExample> = emptyList()

    /** Shows [examples]; every page is bound again, as the current level may have changed. */
    fun submit(examples: List<LevelExample>) {
        items = examples
        // A full rebind is needed because the marked row comes from currentLevelId(), which is
        // read at bind time.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Page =
        Page(LayoutInflater.from(parent.context).inflate(R.layout.item_level_example, parent, false))

    override fun onBindViewHolder(holder: Page, position: Int) {
        val example = items[position]
        holder.said.text = example.said
        // Page views are recycled, so the rows from an earlier bind are removed first.
        holder.levels.removeAllViews()
        val current = currentLevelId()
        val context = holder.itemView.context
        for (level in modeLevels()) {
            // A level missing from the example's out map, or one whose value is not a String, gets
            // no row. Rows follow modeLevels() order.
            val text = example.out[level.id] as? String ?: continue
            holder.levels.addView(TextView(context).apply {
                this.text = context.getString(R.string.levelExampleRow, level.title, text)
                // Padding is in raw pixels, not dp.
                setPadding(16, 12, 16, 12)
                if (level.id == current) {
                    setTypeface(typeface, Typeface.BOLD)
                    setBackgroundColor(context.getColor(R.color.levelCurrent))
                }
                setOnClickListener { onLevelSelected(level.id) }
            })
        }
    }

    class Page(view: View) : RecyclerView.ViewHolder(view) {
        val said: TextView = view.findViewById(R.id.exampleSaid)
        val levels: LinearLayout = view.findViewById(R.id.exampleLevels)
    }
}
