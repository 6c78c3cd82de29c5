/*
 * Immutable trio of smoothing settings, a time constant, a minimum interval and a minimum angle
 * change, with equality and hashing over all three.
 */
package com.jalterio.internal;

public final class SmoothingTuning {
    public final double smoothingTauMs;
    public final double minIntervalMs;
    public final double minDeltaDeg;

    /**
     * Values are stored as given, with no range check, so zero or negative settings are kept.
     */
    public SmoothingTuning(double smoothingTauMs, double minIntervalMs, double minDeltaDeg) {
        this.smoothingTauMs = smoothingTauMs;
        this.minIntervalMs = minIntervalMs;
        this.minDeltaDeg = minDeltaDeg;
    }

    @Override
    public final String toString() {
        return "Tuning(smoothingTauMs=" + this.smoothingTauMs + ", minIntervalMs=" + this.minIntervalMs + ", minDeltaDeg=" + this.minDeltaDeg + ")";
    }

    @Override
    public final int hashCode() {
        // The hash is a base-31 polynomial over the three fields in declaration order, so swapping
        // two values generally changes the hash.
        int lc = Double.hashCode(this.smoothingTauMs) * 31;
        lc = HashMixer.mix(this.minIntervalMs, lc, 31);
        return Double.hashCode(this.minDeltaDeg) + lc;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof SmoothingTuning)) {
            return false;
        } else {
            SmoothingTuning tuning = (SmoothingTuning)other;
            // Double.compare is used so that NaN settings still equal themselves and 0.0 differs
            // from -0.0, in line with Double.hashCode.
            if (Double.compare(this.smoothingTauMs, tuning.smoothingTauMs) != 0) {
                return false;
            } else if (Double.compare(this.minIntervalMs, tuning.minIntervalMs) != 0) {
                return false;
            } else {
                return Double.compare(this.minDeltaDeg, tuning.minDeltaDeg) == 0;
            }
        }
    }

}
