/*
 * Singleton catalog of Provider values. getAll lists them, getLabels maps each one through
 * getLabel to a string resource, and getOptions gives each provider's VendorOption list. Both
 * switches throw NoWhenBranchMatchedException for any constant they do not cover. Adding a
 * provider to getAll therefore needs matching cases in getLabel and getOptions.
 */
package app.picker;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.braritec.asrkb.R;

import asr.Provider;

import kotlin.NoWhenBranchMatchedException;

import kotlin.collections.CollectionsKt;

public final class ModelCatalog {
    public static final ModelCatalog INSTANCE = new ModelCatalog();

    private ModelCatalog() {
    }

    /**
     * Only Gemini has a label; any other constant throws instead of returning a fallback.
     */
    public final String getLabel(final Context context, final Provider provider) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(provider, "v");
        switch (provider) {
            case Gemini:
                String string = context.getString(R.string.GEMINI_LABEL);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                return string;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public final List getLabels(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Iterable all = getAll();
        // Capacity is the collection's size, or 10 when the iterable is not a Collection.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(all, 10));
        Iterator it = all.iterator();
        while (it.hasNext()) {
            // Labels keep the order of getAll, so index i of the result names getAll().get(i).
            arrayList.add(INSTANCE.getLabel(context, (Provider) it.next()));
        }
        return arrayList;
    }

    public final List getAll() {
        return CollectionsKt.listOf(
                Provider.Gemini
        );
    }

    public final List<VendorOption> getOptions(final Provider provider) {
        Intrinsics.checkNotNullParameter(provider, "v");
        switch (provider) {
            case Gemini:
                // Four options for Gemini, in this fixed order.
                return CollectionsKt.listOf(VendorOption.Online,
                        VendorOption.NonStreaming,
                        VendorOption.Accurate,
                        VendorOption.Custom);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
