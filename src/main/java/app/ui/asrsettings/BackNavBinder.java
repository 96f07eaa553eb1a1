/*
 * In onBind it finds the toolbar inside the bound root view, sets the ASR settings title on it,
 * and makes the navigation icon finish the activity the binding holds.
 */
package app.ui.asrsettings;

import com.google.android.material.appbar.MaterialToolbar;

import app.ui.core.ScreenLifecycle;
import app.ui.core.SettingsBinding;
import com.braritec.asrkb.R;

/** 设置工具栏标题，并绑定返回按钮关闭当前界面。 */
public final class BackNavBinder implements ScreenLifecycle {
  @Override
  public void onBind(SettingsBinding binding) {
    MaterialToolbar toolbar = binding.getRoot().findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.asr_settings_title);
    toolbar.setNavigationOnClickListener(
        v -> {
            binding.getActivity().finish();
        });
  }
}
