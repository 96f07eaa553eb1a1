package com.braritec.asrkb.ui.update;

import static com.braritec.asrkb.ui.update.ResultCodeMapper.ResultCode.*;
import static org.junit.Assert.*;

import com.braritec.asrkb.R;
import org.junit.Test;

public class ResultCodeMapperTest {
    private final ResultCodeMapper m = ResultCodeMapper.instance;

    @Test
    public void codesMapToResultsAndMessages() {
        // Two different codes, 0 and 3, both give MOLCHIM.
        assertEquals(MOLCHIM, m.toResultCode(0));
        assertEquals(MOLCHIM, m.toResultCode(3));
        assertEquals(ZAPRET, m.toResultCode(2));
        assertEquals(MESTO, m.toResultCode(6));
        assertEquals(POVREZHDYON, m.toResultCode(1));
        // MOLCHIM is the one result without a message resource, hence the boxed Integer and the
        // null.
        assertNull(m.toMessageRes(MOLCHIM));
        assertEquals(Integer.valueOf(R.string.storageFullMessage), m.toMessageRes(MESTO));
        assertEquals(Integer.valueOf(R.string.corruptedMessage), m.toMessageRes(POVREZHDYON));
        assertEquals(Integer.valueOf(R.string.forbiddenMessage), m.toMessageRes(ZAPRET));
    }
}
