package com.braritec.asrkb.ime;

import androidx.annotation.Nullable;

import kotlin.text.StringsKt;

import com.braritec.asrkb.R;

/** Pure helper functions for IME service. */
public final class ImeValueHelper {

    private ImeValueHelper() {}

    public static final ImeValueHelper INSTANCE = new ImeValueHelper();

    public @Nullable String blankToNull(@Nullable String value) {
        // Null and blank input yield null; any other value comes back unchanged.
        return (value == null || StringsKt.isBlank(value)) ? null : value;
    }

    /** 根据权限状态返回相应的状态文本资源 ID，null 表示不需要显示状态文本 */
    public @Nullable Integer resolveStatusRes(boolean hasPermission, boolean keyboardReady) {
        // A missing permission takes precedence, so keyboard readiness is reported only once
        // permission is granted.
        if (!hasPermission) {
            return R.string.permission_missing;
        }
        if (!keyboardReady) {
            return R.string.keyboard_not_ready;
        }
        return null;
    }
}
