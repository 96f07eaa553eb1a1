/*
 * Binds a MaterialSwitch to a boolean preference so that the switch shows only what was written
 * through writePref. Taps and non-touch clicks both end in runToggle. runToggle negates the stored
 * value and picks a ToggleFlow. It then writes at once, asks confirmGate before an
 * ExplainedSwitchDialog, or asks confirmGate after the user confirms. Every write goes through
 * applyChecked. A cancelled dialog or a false gate leaves both the preference and the switch as
 * they were.
 */
package app.picker;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.materialswitch.MaterialSwitch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import kotlin.Unit;

public abstract class ExplainedSwitchHelper {
    /**
     * Only the switch, the context, the key and the two preference functions are null-checked. The
     * three hook functions may be null and are then skipped. Calling bind again on the same switch
     * replaces both listeners.
     */
    public static final void bind(final MaterialSwitch ms, final Context context, final int titleRes, final int messageRes, final int confirmRes, final String preferenceKey, final Function0<Boolean> readPref, final Function1<Boolean, Unit> writePref, final Function1<Boolean, Unit> pressHaptic, final Function1<Boolean, Boolean> confirmGate, final Function1<View, Unit> resultHaptic, final boolean requireConfirm, final boolean skipCheck) {
        Intrinsics.checkNotNullParameter(ms, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(preferenceKey, "preferenceKey");
        Intrinsics.checkNotNullParameter(readPref, "readPref");
        Intrinsics.checkNotNullParameter(writePref, "writePref");
        // Consuming ACTION_UP keeps the platform from treating a tap as a click, so the switch
        // never flips itself on touch.
        ms.setOnTouchListener((final View view, final MotionEvent event) -> ExplainedSwitchHelper.onTouchReleased(resultHaptic, readPref, requireConfirm, confirmGate, context, titleRes, messageRes, confirmRes, preferenceKey, skipCheck, writePref, ms, pressHaptic, view, event));
        // Reached by clicks that do not come from a consumed touch-up, such as accessibility or
        // keyboard performClick.
        ms.setOnClickListener((final View view) -> ExplainedSwitchHelper.onClickWithoutTouch(ms, readPref, preferenceKey, resultHaptic, requireConfirm, confirmGate, context, titleRes, messageRes, confirmRes, skipCheck, writePref, pressHaptic, view));
    }

    /**
     * Default-argument bridge. Mask bits 128, 256 and 512 null out pressHaptic, confirmGate and
     * resultHaptic, and bits 1024 and 2048 force requireConfirm and skipCheck to false; obj is
     * ignored. For example, mask 1152 (128 + 1024) drops the press haptic and requireConfirm.
     */
    public static void bindDefaults(final MaterialSwitch materialSwitch, final Context context, final int titleRes, final int messageRes, final int confirmRes, final String preferenceKey, final Function0 readPref, final Function1 writePref, final Function1 pressHaptic, final Function1 confirmGate, final Function1 resultHaptic, final boolean requireConfirm, final boolean skipCheck, final int mask, final Object obj) {
        bind(
                materialSwitch,
                context,
                titleRes,
                messageRes,
                confirmRes,
                preferenceKey,
                readPref,
                writePref,
                (mask & 128) != 0
                        ? null
                        : pressHaptic,
                (mask & 256) != 0
                        ? null
                        : confirmGate,
                (mask & 512) != 0
                        ? null
                        : resultHaptic,
                (mask & 1024) != 0
                        ? false
                        : requireConfirm,
                (mask & 2048) != 0
                        ? false
                        : skipCheck
        );
    }

    private static final boolean onTouchReleased(final Function1 resultHaptic, final Function0 readPref, final boolean requireConfirm, final Function1 confirmGate, final Context context, final int titleRes, final int messageRes, final int confirmRes, final String preferenceKey, final boolean skipCheck, final Function1 writePref, final MaterialSwitch materialSwitch, final Function1 pressHaptic, final View view, final MotionEvent motionEvent) {
        // Every action but ACTION_UP returns false and keeps default handling.
        if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // The default handler never sees this UP, so the pressed state left from DOWN is
            // cleared here.
            if (view != null) {
                view.setPressed(false);
            }
            if (view != null) {
                // Drops any deferred click or long-press already queued for the view, so only
                // runToggle acts on this release.
                view.cancelPendingInputEvents();
            }
            runToggle(resultHaptic, readPref, requireConfirm, confirmGate, context, titleRes, messageRes, confirmRes, preferenceKey, skipCheck, writePref, materialSwitch, pressHaptic, view);
            return true;
        }
        return false;
    }

    private static final void onClickWithoutTouch(final MaterialSwitch materialSwitch, final Function0 readPref, final String preferenceKey, final Function1 resultHaptic, final boolean requireConfirm, final Function1 confirmGate, final Context context, final int titleRes, final int messageRes, final int confirmRes, final boolean skipCheck, final Function1 writePref, final Function1 pressHaptic, final View view) {
        // The switch has already toggled its own checked state before this listener runs, so it is
        // reset to the stored value first; only applyChecked may move it.
        materialSwitch.setChecked((Boolean) readPref.invoke());
        Log.i("ExplainedSwitch", "click without touch (a11y/keyboard): " + preferenceKey);
        runToggle(resultHaptic, readPref, requireConfirm, confirmGate, context, titleRes, messageRes, confirmRes, preferenceKey, skipCheck, writePref, materialSwitch, pressHaptic, view);
    }

    /**
     * The target is the negation of the stored preference, never of the displayed state, so a
     * switch that is out of sync still flips the preference one step.
     */
    private static final void runToggle(final Function1 resultHaptic, final Function0 readPref, final boolean requireConfirm, final Function1 confirmGate, final Context context, final int titleRes, final int messageRes, final int confirmRes, final String preferenceKey, final boolean skipCheck, final Function1 writePref, final MaterialSwitch materialSwitch, final Function1 pressHaptic, final View view) {
        // Fires on every attempt, before any gate or dialog, even when the change is later
        // refused.
        if (resultHaptic != null) {
            resultHaptic.invoke(view);
        }
        final boolean currentValue = (Boolean) readPref.invoke();
        final boolean wanted = !currentValue;
        final ToggleFlow flow = chooseToggleFlow(wanted, requireConfirm);
        if (flow != ToggleFlow.OKNO_POTOM_PROVERKA) {
            // A null gate counts as approval; false ends the attempt with nothing written.
            if (confirmGate != null && !(Boolean) confirmGate.invoke(wanted)) {
                return;
            }
            // SRAZU writes without a dialog, while PROVERKA_POTOM_OKNO falls through to the
            // dialog.
            if (flow == ToggleFlow.SRAZU) {
                applyChecked(writePref, wanted, materialSwitch, pressHaptic);
                return;
            }
        }
        // The dialog receives the value before the change. Only its confirm callback writes
        // anything.
        new ExplainedSwitchDialog.Builder(context)
                .setTitleRes(titleRes)
                .setMessageRes(messageRes)
                .setConfirmRes(confirmRes)
                .setChecked(currentValue)
                .setKey(preferenceKey)
                .setSkipCheck(skipCheck)
                .onConfirm(()-> resolveConfirmation(flow, confirmGate, wanted, writePref, materialSwitch, pressHaptic))
                .onCancel(ExplainedSwitchHelper::noOpResult)
                .show();
    }

    /**
     * Writes the preference before moving the switch, so the switch never shows an unstored value.
     * It then clears the pressed state and passes the new value to pressHaptic.
     */
    private static final void applyChecked(final Function1 writePref, final boolean wanted, final MaterialSwitch materialSwitch, final Function1 pressHaptic) {
        writePref.invoke(wanted);
        materialSwitch.setChecked(wanted);
        materialSwitch.setPressed(false);
        if (pressHaptic != null) {
            pressHaptic.invoke(wanted);
        }
    }

    private static final Unit resolveConfirmation(final ToggleFlow flow, final Function1 confirmGate, final boolean wanted, final Function1 writePref, final MaterialSwitch materialSwitch, final Function1 pressHaptic) {
        // Only OKNO_POTOM_PROVERKA asks the gate here; PROVERKA_POTOM_OKNO already passed it
        // before the dialog, so the gate is not asked twice.
        if (flow == ToggleFlow.OKNO_POTOM_PROVERKA && confirmGate != null && !(Boolean) confirmGate.invoke(wanted)) {
            return Unit.INSTANCE;
        }
        applyChecked(writePref, wanted, materialSwitch, pressHaptic);
        return Unit.INSTANCE;
    }

    /**
     * Cancel callback that changes nothing.
     */
    private static final Unit noOpResult() {
        return Unit.INSTANCE;
    }

    /**
     * For example, key " " with explained true and skipCheck false gives true, and any non-blank
     * key with those same flags gives false.
     */
    public static final boolean shouldSkipCheck(final String key, final boolean explained, final boolean skipCheck) {
        // True when forced, when the key is null or blank, or when explained is false.
        return skipCheck || key == null || StringsKt.isBlank(key) || !explained;
    }

    /**
     * Turning off always gives SRAZU. Turning on gives PROVERKA_POTOM_OKNO when requireConfirm is
     * true, and otherwise OKNO_POTOM_PROVERKA, where the dialog opens before the gate.
     */
    public static final ToggleFlow chooseToggleFlow(final boolean wanted, final boolean requireConfirm) {
        if (!wanted) {
            return ToggleFlow.SRAZU;
        }
        if (requireConfirm) {
            return ToggleFlow.PROVERKA_POTOM_OKNO;
        }
        return ToggleFlow.OKNO_POTOM_PROVERKA;
    }
}
