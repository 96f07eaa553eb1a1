/*
 * Turns an integer result code into a ResultCode, and a ResultCode into an optional message
 * resource, as two separate steps the caller chains.
 */
package com.braritec.asrkb.ui.update;

import com.braritec.asrkb.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;

public final class ResultCodeMapper {
    public static final ResultCodeMapper instance;

    private ResultCodeMapper() {
    }

    // Codes 0 and 3 are shown without a message; unknown codes count as corrupted.
    public final ResultCode toResultCode(int code) {
        // For example, 6 gives MESTO, while 1, 4 or any negative code falls through to
        // POVREZHDYON.
        if (code == 0) {
            return ResultCode.MOLCHIM;
        }
        if (code == 2) {
            return ResultCode.ZAPRET;
        }
        if (code == 3) {
            return ResultCode.MOLCHIM;
        }
        if (code == 6) {
            return ResultCode.MESTO;
        }
        return ResultCode.POVREZHDYON;
    }

    /**
     * Returns null for MOLCHIM, so callers must handle a missing message. Every other result has a
     * string resource; for example, code 2 maps to ZAPRET and then to forbiddenMessage.
     */
    public final Integer toMessageRes(ResultCode resultCode) {
        Intrinsics.checkNotNullParameter(resultCode, "resultCode");
        switch (resultCode) {
            case MOLCHIM:
                return null;
            case MESTO:
                return R.string.storageFullMessage;
            case POVREZHDYON:
                return R.string.corruptedMessage;
            case ZAPRET:
                return R.string.forbiddenMessage;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public enum ResultCode {
        MOLCHIM,
        MESTO,
        POVREZHDYON,
        ZAPRET;

        private static final EnumEntries<ResultCode> $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    static {
        ResultCodeMapper resultCodeMapper = new ResultCodeMapper();
        instance = resultCodeMapper;
    }
}
