/*
 * Clamps a scale factor from above only, so smaller values, including negatives, pass through
 * unchanged.
 */
package com.braritec.asrkb.ime;

/** Caps a scale value at 1.3. */
public final class ScaleLimiter {

    private ScaleLimiter() {}

    public static final ScaleLimiter INSTANCE = new ScaleLimiter();

    public float clampScale(float desired) {
        return Math.min(desired, 1.3f);
    }
}
