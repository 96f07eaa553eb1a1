/*
 * Wires the Gemini section of the ASR settings screen to the preferences held by the binding.
 * onBind reads each switch's saved state first. It then hands the switch to ExplainedSwitchHelper
 * with a getter, a setter and a haptic callback, so a change is written straight back to the
 * preferences. The level dropdown shares one holder of the currently listed levels between its
 * click listener and refreshModelDropdown. That list is rebuilt when the server or economy switch
 * changes or a level is picked. The server switch also shows or hides the live polish switch,
 * which is visible only while the server is enabled.
 */
package app.ui.asrsettings;

import android.view.View;
import android.widget.EditText;

import app.modes.ModeCatalog;
import app.modes.PolishLevel;
import app.modes.TranscriptionMode;
import app.picker.ExplainedSwitchHelper;
import app.ui.core.ScreenLifecycle;
import app.ui.core.SettingsBinding;
import com.braritec.asrkb.R;
import com.braritec.asrkb.ui.settings.backup.BackupTextWatcher;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

public final class GeminiSettingsBinder implements ScreenLifecycle {
  @Override
  public void onBind(SettingsBinding binding) {
    MaterialSwitch thinking = binding.getRoot().findViewById(R.id.switch_gemini_disable_thinking);
    MaterialSwitch livePolish = binding.getRoot().findViewById(R.id.switch_gemini_live_polish);
    TextInputLayout levelLayout = binding.getRoot().findViewById(R.id.til_gemini_level);
    MaterialAutoCompleteTextView levelDropdown = binding.getRoot().findViewById(R.id.actv_gemini_level);
    EditText apiKeyField = binding.getRoot().findViewById(R.id.et_gemini_api_key);
    MaterialSwitch serverSwitch = binding.getRoot().findViewById(R.id.switch_gemini_live_server);
    MaterialSwitch economySwitch = binding.getRoot().findViewById(R.id.switch_server_econom);

    thinking.setChecked(binding.getPrefs().isThinkingDisabled());
    ExplainedSwitchHelper.bind(
        thinking,
          binding.getActivity(),
        R.string.gemini_disable_thinking_explain_title,
        R.string.gemini_disable_thinking_explain_msg,
        R.string.gemini_disable_thinking_label,
        "gemini_disable_thinking_explained",
        () -> binding.getPrefs().isThinkingDisabled(),
        checked -> {
          binding.getPrefs().setThinkingDisabled(checked);
          return Unit.INSTANCE;
        },
        null, null,
        v -> {
          binding.performHaptic(v);
          return Unit.INSTANCE;
        }, false, false);

    livePolish.setChecked(binding.getPrefs().isLivePolish());
    // Starts hidden unless the server is enabled; the server switch's extra callback keeps this in
    // sync afterwards.
    livePolish.setVisibility(binding.getPrefs().isServerEnabled() ? View.VISIBLE : View.GONE);
    ExplainedSwitchHelper.bind(
        livePolish,
          binding.getActivity(),
        R.string.gemini_live_polish_explain_title,
        R.string.gemini_live_polish_explain_msg,
        R.string.gemini_live_polish_label,
        "gemini_live_polish_explained",
        () -> binding.getPrefs().isLivePolish(),
        checked -> {
          binding.getPrefs().setLivePolish(checked);
          return Unit.INSTANCE;
        },
        null, null,
        v -> {
          binding.performHaptic(v);
          return Unit.INSTANCE;
        }, false, false);

    // 当前可选的级别列表，由点击回调与刷新逻辑共享
    final Ref.ObjectRef<List<PolishLevel>> levelsHolder = new Ref.ObjectRef<>();
    // Each refresh replaces this list, so a click position always indexes the same list whose
    // titles the dropdown is showing.
    levelsHolder.element = CollectionsKt.emptyList();

    // Gemini 模型级别选择
    levelDropdown.setOnItemClickListener((parent, view, position, id) -> {
      List<PolishLevel> items = levelsHolder.element;
      // getOrNull yields null for a position outside the list; then no preference changes, but the
      // dropdown is still refreshed.
      PolishLevel item = CollectionsKt.getOrNull(items, position);
      if (item != null) {
        binding.getPrefs().setLevelId(item.getId());
        // A picked level is explicit, so the catalog's automatic selection no longer clears it.
        binding.getPrefs().setAutoSelect(false);
      }
      // Rebuilding after the pick updates the shown title and the helper text to the new level's
      // description.
      refreshModelDropdown(binding, levelsHolder, levelLayout, levelDropdown);
    });
    // Fills the holder and dropdown at bind time; without it the list stays empty until a switch
    // changes.
    refreshModelDropdown(binding, levelsHolder, levelLayout, levelDropdown);

    // Gemini API Key
    apiKeyField.setText(binding.getPrefs().getApiKey());
    // Attached only after the saved key has been filled in, so that initial text is not written
    // back as an edit.
    apiKeyField.addTextChangedListener(new BackupTextWatcher(it -> {
      binding.getPrefs().setApiKey((String) it);
      return Unit.INSTANCE;
    }));

    // 请求服务开关
    serverSwitch.setChecked(binding.getPrefs().isServerEnabled());
    ExplainedSwitchHelper.bind(
        serverSwitch,
          binding.getActivity(),
        R.string.gemini_live_server_explain_title,
        R.string.gemini_live_server_explain_msg,
        R.string.gemini_live_server_label,
        "gemini_live_server_explained",
        () -> binding.getPrefs().isServerEnabled(),
        checked -> {
          binding.getPrefs().setServerEnabled(checked);
          return Unit.INSTANCE;
        },
        checked -> {
          // This second callback is given only to the server switch: after the change it toggles
          // the live polish switch and rebuilds the level list, which is hidden while the server
          // is off.
          livePolish.setVisibility(checked ? View.VISIBLE : View.GONE);
          refreshModelDropdown(binding, levelsHolder, levelLayout, levelDropdown);
          return Unit.INSTANCE;
        },
        null,
        v -> {
          binding.performHaptic(v);
          return Unit.INSTANCE;
        }, false, false);

    // 经济模式
    economySwitch.setChecked(binding.getPrefs().getEconomyMode());
    ExplainedSwitchHelper.bind(
        economySwitch,
          binding.getActivity(),
        R.string.server_econom_explain_title,
        R.string.server_econom_explain_msg,
        R.string.server_econom_label,
        "server_econom_explained",
        () -> binding.getPrefs().getEconomyMode(),
        checked -> {
          binding.getPrefs().setEconomyMode(checked);
          // The speed string follows the economy flag: checked stores "econom", unchecked stores
          // "fast"; the level list is then rebuilt from the updated preferences.
          binding.getPrefs().setModeSpeed(checked ? "econom" : "fast");
          refreshModelDropdown(binding, levelsHolder, levelLayout, levelDropdown);
          return Unit.INSTANCE;
        },
        null, null,
        v -> {
          binding.performHaptic(v);
          return Unit.INSTANCE;
        }, false, false);
  }

  private static void refreshModelDropdown(
      SettingsBinding ctx,
      Ref.ObjectRef<List<PolishLevel>> holder,
      TextInputLayout levelLayout,
      MaterialAutoCompleteTextView levelDropdown) {
    // Recomputes the dropdown from scratch: it loads all modes, asks the catalog which levels the
    // active mode shows, and stores that list in the holder for the click listener.
    ModeCatalog catalog = ModeCatalog.INSTANCE;
    List<TranscriptionMode> all = catalog.loadModes(ctx.getActivity(), ctx.getPrefs());
    List<PolishLevel> visible = catalog.levelsForActive(all, ctx.getPrefs());
    holder.element = visible;

    // 服务关闭或无可用等级时隐藏级别选择
    levelLayout.setVisibility(
        ctx.getPrefs().isServerEnabled() && !visible.isEmpty() ? View.VISIBLE : View.GONE);
    // With no visible levels the previous items, text and helper text are left as they were; only
    // the layout is hidden.
    if (visible.isEmpty()) return;

    // The saved id is resolved against the active mode. If that level is not shown, the first
    // visible level is shown instead, and this fallback is not written back to the preferences.
    String selectedId = catalog.resolveLevelId(all, ctx.getPrefs());
    PolishLevel selected = null;
    // Example: visible levels A and B with resolved id B selects B; a resolved id matching neither
    // falls through to A.
    for (PolishLevel lv : visible) {
      if (Objects.equals(lv.getId(), selectedId)) { selected = lv; break; }
    }
    if (selected == null) selected = CollectionsKt.first(visible);

    List<String> titles = new ArrayList<>();
    for (PolishLevel lv : visible) {
      titles.add(lv.getTitle());
    }
    // Titles are listed in the same order as the holder, so a clicked position maps back to the
    // same level.
    levelDropdown.setSimpleItems(titles.toArray(new String[0]));
    // Passing false sets the text without running the AutoCompleteTextView filter, so the popup
    // list is not narrowed to the selected title.
    levelDropdown.setText(selected.getTitle(), false);
    CharSequence desc = selected.getDesc();
    // An empty description falls back to the default helper string resource.
    if (desc.length() == 0) {
      desc = ctx.getActivity().getString(R.string.gemini_level_helper_default);
    }
    levelLayout.setHelperText(desc);
  }
}
