/*
 * Immutable impact-detection settings that pair two caller-supplied values, a minimum speed and an
 * impact threshold, with seven fixed constants. The constants appear in toString and are folded
 * into hashCode and equals, but they do not vary between instances.
 */
package com.jalterio.internal;

public final class ImpactTuning {
    public final double minSpeedMps;
    public final double impactThresholdG;

    /**
     * Both values are stored as given, with no range check.
     */
    public ImpactTuning(double minSpeedMps, double impactThresholdG) {
        this.minSpeedMps = minSpeedMps;
        this.impactThresholdG = impactThresholdG;
    }

    // The remaining tuning values are fixed constants.
    @Override
    public final String toString() {
        return "Tuning(minSpeedMps=" + this.minSpeedMps + ", impactThresholdG=" + this.impactThresholdG + ", elevatedThresholdG=" + 2.0 + ", minImpactDurationMs=" + 60.0 + ", impactWindowSec=" + 0.5 + ", axisMinG=" + 1.5 + ", speedFreshSec=" + 15.0 + ", confirmWindowSec=" + 20.0 + ", postImpactMaxSpeedMps=" + 4.0 + ")";
    }

    @Override
    public final int hashCode() {
        // The constants are mixed in toString order and add the same amount to every hash, so only
        // minSpeedMps and impactThresholdG change it.
        int lc = Double.hashCode(this.minSpeedMps) * 31;
        lc = HashMixer.mix(this.impactThresholdG, lc, 31);
        lc = HashMixer.mix(2.0, lc, 31);
        lc = HashMixer.mix(60.0, lc, 31);
        lc = HashMixer.mix(0.5, lc, 31);
        lc = HashMixer.mix(1.5, lc, 31);
        lc = HashMixer.mix(15.0, lc, 31);
        lc = HashMixer.mix(20.0, lc, 31);
        return Double.hashCode(4.0) + lc;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ImpactTuning)) {
            return false;
        } else {
            ImpactTuning tuning = (ImpactTuning)other;
            if (Double.compare(this.minSpeedMps, tuning.minSpeedMps) != 0) {
                return false;
            } else if (Double.compare(this.impactThresholdG, tuning.impactThresholdG) != 0) {
                return false;
            } else if (Double.compare(2.0, 2.0) != 0) {
                return false;
            } else if (Double.compare(60.0, 60.0) != 0) {
                return false;
            } else if (Double.compare(0.5, 0.5) != 0) {
                return false;
            } else if (Double.compare(1.5, 1.5) != 0) {
                return false;
            } else if (Double.compare(15.0, 15.0) != 0) {
                return false;
            } else if (Double.compare(20.0, 20.0) != 0) {
                return false;
            } else {
                return Double.compare(4.0, 4.0) == 0;
            }
        }
    }

}
