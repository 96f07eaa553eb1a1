/*
 * Opens a provider picker from the vendor summary row and applies the chosen provider. onBind
 * builds one tagged item per provider, once and in catalog order, with one tag per catalog option.
 * Each click wraps those items in a single titled group, highlights the current provider and shows
 * the sheet. The picker reports a position, which applyVendorSelection maps back to a provider
 * through the same captured list.
 */
package app.ui.asrsettings;

import android.view.View;

import app.picker.ModelCatalog;
import app.picker.SheetPicker;
import app.picker.VendorOption;
import app.ui.core.ScreenLifecycle;
import app.ui.core.SettingsBinding;
import com.braritec.asrkb.R;
import asr.Provider;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class VendorGroupsBinder implements ScreenLifecycle {
  @Override
  public void onBind(SettingsBinding binding) {
    View vendorRow = binding.getRoot().findViewById(R.id.tv_vendor_summary);
    List<Provider> vendors = ModelCatalog.INSTANCE.getAll();
    List<SheetPicker.TaggedItem> taggedItems =
            new ArrayList<>();
    for (Provider v : vendors) {
      String label = ModelCatalog.INSTANCE.getLabel(binding.getActivity(), v);
      List<SheetPicker.Tag> tags =
              new ArrayList<>();
      for (VendorOption o : ModelCatalog.INSTANCE.getOptions(v)) {
        String labelText = binding.getActivity().getString(o.getLabelResId());
        int bg = o.getBgColorResId();
        int fg = o.getTextColorResId();
        tags.add(new SheetPicker.Tag(labelText, bg, fg));
      }
      taggedItems.add(new SheetPicker.TaggedItem(label, tags));
    }
    vendorRow.setOnClickListener(
        v -> {
          binding.performHaptic(v);
          // 高亮当前：定位到当前提供商在分组中的索引
          int flatIndex = vendors.indexOf(binding.getPrefs().getProvider());
          // indexOf gives -1 when the saved provider is not in the catalog list; clamping to 0
          // highlights the first entry instead.
          int safeIndex = RangesKt.coerceAtLeast(flatIndex, 0);

          String groupTitle = binding.getActivity().getString(R.string.vendor_group_title);
            List<SheetPicker.TaggedGroup> groups =
                    CollectionsKt.listOf(new SheetPicker.TaggedGroup(
                            groupTitle,
                            indexItems(taggedItems)
                    ));

          SheetPicker.INSTANCE.showGroupedList(
              binding.getActivity(),
              R.string.vendor_picker_title,
              groups,
              safeIndex,
              code -> {
                  applyVendorSelection(vendors, binding, code);
                  return Unit.INSTANCE;
              });
        });
  }

  private static void applyVendorSelection(
      List<Provider> vendors, SettingsBinding binding, int switchCode) {
    // Any code outside the list falls back to Provider.Gemini rather than leaving the selection
    // unchanged.
    Provider provider = CollectionsKt.getOrNull(vendors, switchCode);
    if (provider == null) {
      provider = Provider.Gemini;
    }
    binding.getVendorController().select(provider);
  }

  private static <T> List<SheetPicker.TaggedIndexedItem> indexItems(List<T> items) {
      List<SheetPicker.TaggedIndexedItem> result =
              new ArrayList<>(items.size());
      int idx = 0;
      for (T item : items) {
          // Indexes count from 0 in list order. They match positions in vendors because the items
          // were built in that order. The cast assumes every element is a TaggedItem.
          result.add(new SheetPicker.TaggedIndexedItem(idx++, (SheetPicker.TaggedItem) item));
      }
      return result;
  }
}
