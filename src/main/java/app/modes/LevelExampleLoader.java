/*
 * Builds demo examples from three string arrays in the app resources, pairing the entries by
 * position. Each `said` entry becomes a `LevelExample` whose map holds the `clean` and `refined`
 * entries at the same index. The number of examples is the smallest of the three array lengths and
 * six. A shared singleton instance serves all callers, since the loader keeps no state between
 * calls.
 */
package app.modes;

import android.content.Context;

import com.braritec.asrkb.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class LevelExampleLoader {
    public static final LevelExampleLoader INSTANCE = new LevelExampleLoader();

    private LevelExampleLoader() {
    }

    public final List<LevelExample> loadExamples(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        var lengths = new int[3];
        var resources = context.getResources();
        var saidArr = resources.getStringArray(R.array.SAID);
        Intrinsics.checkNotNullExpressionValue(saidArr, "getStringArray(...)");

        var cleanArr = resources.getStringArray(R.array.CLEAN);
        Intrinsics.checkNotNullExpressionValue(cleanArr, "getStringArray(...)");

        var refinedArr = resources.getStringArray(R.array.REFINED);
        Intrinsics.checkNotNullExpressionValue(refinedArr, "getStringArray(...)");

        var saidCount = saidArr.length;
        lengths[0] = cleanArr.length;
        lengths[1] = refinedArr.length;
        // at most six examples, limited by the shortest array
        lengths[2] = 6;
        // The lengths are saidCount, cleanArr.length, refinedArr.length and 6, and the minimum of
        // these is the range size. For example, lengths 8, 5 and 7 give the indices 0 to 4, which
        // is five examples. If any array is empty, the range is empty and an empty list is
        // returned.
        Iterable<Integer> indices = RangesKt.until(0, ComparisonsKt.minOf(saidCount, lengths));
        // The capacity is taken from the size of the range, so the list does not grow while it
        // fills.
        var list = new ArrayList<LevelExample>(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator<Integer> iterator = indices.iterator();
        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            Pair[] pairs = new Pair[2];
            String said = saidArr[index];
            Intrinsics.checkNotNullExpressionValue(said, "get(...)");
            pairs[0] = TuplesKt.to("clean", cleanArr[index]);
            pairs[1] = TuplesKt.to("refined", refinedArr[index]);
            // A linked map keeps insertion order, so iterating over the map always yields "clean"
            // before "refined".
            LinkedHashMap map = MapsKt.linkedMapOf(pairs);
            list.add(new LevelExample(said, map));
        }
        return list;
    }
}
