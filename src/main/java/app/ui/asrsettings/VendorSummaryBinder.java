/*
 * Keeps the vendor summary texts and the per-provider settings groups in step with the screen
 * state. onBind must run first: it caches the catalog's providers and labels, which are matched by
 * index, and finds the views that the update methods write to. On a state change, the main summary
 * and group visibility follow the state's provider, but they are redrawn only when it differs from
 * the previous state. The backup summary follows the provider stored in preferences and is redrawn
 * only when that changes. Each update skips writes that would not change the view.
 */
package app.ui.asrsettings;

import android.view.View;
import android.widget.TextView;

import app.picker.ModelCatalog;
import app.ui.core.ScreenLifecycle;
import app.ui.core.SettingsBinding;
import app.ui.core.ViewState;
import com.braritec.asrkb.R;
import asr.Provider;

import java.util.List;
import java.util.Objects;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

/** 负责维护供应商摘要与分组可见性的绑定器。 */
public final class VendorSummaryBinder implements ScreenLifecycle {

  /**
   * Holds the views found once in onBind, so the update methods read them from here instead of
   * searching the root again.
   */
  private static final class ViewCache {
    private final TextView vendorSummary;
    private final TextView backupVendorSummary;
    private final View groupCloudAsr;
    private final List<Pair<Provider, View>> vendorGroups;

    public ViewCache(
        TextView vendorSummary,
        TextView backupVendorSummary,
        View groupCloudAsr,
        List<Pair<Provider, View>> vendorGroups) {
      this.vendorSummary = vendorSummary;
      this.backupVendorSummary = backupVendorSummary;
      this.groupCloudAsr = groupCloudAsr;
      this.vendorGroups = vendorGroups;
    }

    public TextView getBackupVendorSummary() {
      return backupVendorSummary;
    }

    public List<Pair<Provider, View>> getVendorGroups() {
      return vendorGroups;
    }

    public TextView getVendorSummary() {
      return vendorSummary;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof ViewCache)) {
        return false;
      }
      ViewCache other = (ViewCache) o;
      return Objects.equals(vendorSummary, other.vendorSummary)
          && Objects.equals(backupVendorSummary, other.backupVendorSummary)
          && Objects.equals(groupCloudAsr, other.groupCloudAsr)
          && Objects.equals(vendorGroups, other.vendorGroups);
    }

    @Override
    public int hashCode() {
      // Combines the four field hashes in the same order that equals compares them, using the
      // multiplier 31.
      return ((vendorSummary.hashCode() * 31 + backupVendorSummary.hashCode()) * 31
              + groupCloudAsr.hashCode()) * 31
          + vendorGroups.hashCode();
    }

    @Override
    public String toString() {
      return "ViewCache(vendorSummary=" + vendorSummary + ", backupVendorSummary=" + backupVendorSummary
          + ", groupCloudAsr=" + groupCloudAsr + ", vendorGroups=" + vendorGroups + ")";
    }
  }

  private ViewCache cache;
  /**
   * Filled in onBind; a provider's label is the entry at the same index as that provider in this
   * list.
   */
  private List<Provider> vendors = CollectionsKt.emptyList();
  private List<String> vendorLabels = CollectionsKt.emptyList();
  /**
   * Starts null, so the first state change with a non-null preference provider writes the backup
   * summary.
   */
  private Provider lastVendor;
  private ViewState lastState;

  private void updateBackupSummary(Provider vendor) {
    // An unknown provider gives indexOf -1, clamped to 0, so it shows the first label: with labels
    // [G, X], a missing provider shows G. If the labels are empty, the label is the empty string.
    int index = RangesKt.coerceAtLeast(vendors.indexOf(vendor), 0);
    String label = (index >= 0 && index < vendorLabels.size())
            ? vendorLabels.get(index)
            : (CollectionsKt.firstOrNull(vendorLabels) != null ?
                    CollectionsKt.firstOrNull(vendorLabels) : "");
    CharSequence current = cache.getBackupVendorSummary().getText();
    // The write is skipped only when the view already shows exactly this label.
    if (current != null && label.contentEquals(current)) {
      // 文案已是目标时不再赋值
      return;
    }
    cache.getBackupVendorSummary().setText(label);
  }

  private void updateSummary(Provider vendor) {
    int index = RangesKt.coerceAtLeast(vendors.indexOf(vendor), 0);
    String label = (index >= 0 && index < vendorLabels.size())
            ? vendorLabels.get(index)
            : (CollectionsKt.firstOrNull(vendorLabels) != null ?
                    CollectionsKt.firstOrNull(vendorLabels) : "");
    CharSequence current = cache.getVendorSummary().getText();
    // Skips the write when the view already shows exactly this label, as in the sibling method.
    if (current != null && label.contentEquals(current)) {
      return;
    }
    cache.getVendorSummary().setText(label);
  }

  private void updateGroupVisibility(Provider provider) {
    for (Pair<Provider, View> pair : cache.getVendorGroups()) {
      Provider vendor = pair.getFirst();
      View group = pair.getSecond();
      // Providers are compared by identity; only Gemini is mapped here, so any other provider
      // hides the cloud ASR group.
      int target = vendor == provider ? View.VISIBLE : View.GONE;
      if (group.getVisibility() != target) {
        group.setVisibility(target);
      }
    }
  }

  @Override
  public void onBind(SettingsBinding binding) {
    ModelCatalog catalog = ModelCatalog.INSTANCE;
    vendors = catalog.getAll();
    vendorLabels = catalog.getLabels(binding.getActivity());

    TextView vendorSummary = binding.getRoot().findViewById(R.id.tv_vendor_summary);
    TextView backupSummary = binding.getRoot().findViewById(R.id.tv_backup_vendor_summary);
    View groupCloudAsr = binding.getRoot().findViewById(R.id.group_cloud_asr);
    // 补充 Gemini 分组映射
    List<Pair<Provider, View>> groups = CollectionsKt.listOf(
            TuplesKt.to(Provider.Gemini, binding.getRoot().findViewById(R.id.group_cloud_asr))
    );
    cache =
        new ViewCache(
            vendorSummary,
            backupSummary,
            groupCloudAsr,
            groups);
  }

  @Override
  public void onStateChanged(SettingsBinding binding, ViewState state) {
    // A null lastState marks the first call, which always draws the summary and group visibility.
    if (lastState == null || lastState.getProvider() != state.getProvider()) {
      updateSummary(state.getProvider());
      updateGroupVisibility(state.getProvider());
    }

    Provider provider = binding.getPrefs().getProvider();
    if (lastVendor != provider) {
      updateBackupSummary(provider);
      lastVendor = provider;
    }

    lastState = state;
  }
}
