package com.braritec.asrkb.ime;

import androidx.annotation.Nullable;

import m4.r_2;

import app.ui.theme.ThemeResIds;

/** Pure helper functions for IME service. */
public final class ImeValueHelper {

    private ImeValueHelper() {}

    public static final ImeValueHelper INSTANCE = new ImeValueHelper();

    public @Nullable String blankToNull(@Nullable String value) {
        // Null input always yields null; other values depend on the result of r_2.g0.
        return (value == null || r_2.g0(value)) ? null : value;
    }

    /** 根据权限状态返回相应的状态文本资源 ID，null 表示不需要显示状态文本 */
    public @Nullable Integer resolveStatusRes(boolean hasPermission, boolean keyboardReady) {
        // A missing permission takes precedence, so keyboard readiness is reported only once
        // permission is granted.
        if (!hasPermission) {
            return ThemeResIds.permission_missing;
        }
        if (!keyboardReady) {
            return ThemeResIds.keyboard_not_ready;
        }
        return null;
    }
}
