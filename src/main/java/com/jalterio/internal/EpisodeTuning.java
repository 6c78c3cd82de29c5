/*
 * Immutable settings that pair two caller-chosen values, a minimum speed and a minimum episode
 * length, with eight fixed constants. The constants take part only in toString, hashCode and
 * equals and cannot be changed per instance.
 */
package com.jalterio.internal;

public final class EpisodeTuning {
    public final double minSpeedMps;
    public final double minEpisodeSec;

    /**
     * Both values are stored as given, with no range check, so negatives or NaN are kept.
     */
    public EpisodeTuning(double minSpeedMps, double minEpisodeSec) {
        this.minSpeedMps = minSpeedMps;
        this.minEpisodeSec = minEpisodeSec;
    }

    // The remaining tuning values are fixed constants.
    @Override
    public final String toString() {
        return "Tuning(minSpeedMps=" + this.minSpeedMps + ", minEpisodeSec=" + this.minEpisodeSec + ", speedFreshSec=" + 15.0 + ", gravityFastTauSec=" + 0.4 + ", gravitySlowTauSec=" + 8.0 + ", orientThresholdDeg=" + 20.0 + ", jitterTauSec=" + 1.0 + ", jitterMinG=" + 0.03 + ", quietCloseSec=" + 4.0 + ", cooldownSec=" + 10.0 + ")";
    }

    @Override
    public final int hashCode() {
        // The constants are mixed in the same order as toString lists them, so they add the same
        // amount to every hash, and only the two fields tell instances apart.
        int lc = Double.hashCode(this.minSpeedMps) * 31;
        lc = HashMixer.mix(this.minEpisodeSec, lc, 31);
        lc = HashMixer.mix(15.0, lc, 31);
        lc = HashMixer.mix(0.4, lc, 31);
        lc = HashMixer.mix(8.0, lc, 31);
        lc = HashMixer.mix(20.0, lc, 31);
        lc = HashMixer.mix(1.0, lc, 31);
        lc = HashMixer.mix(0.03, lc, 31);
        lc = HashMixer.mix(4.0, lc, 31);
        return Double.hashCode(10.0) + lc;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof EpisodeTuning)) {
            return false;
        } else {
            EpisodeTuning tuning = (EpisodeTuning)other;
            if (Double.compare(this.minSpeedMps, tuning.minSpeedMps) != 0) {
                return false;
            } else if (Double.compare(this.minEpisodeSec, tuning.minEpisodeSec) != 0) {
                return false;
            } else if (Double.compare(15.0, 15.0) != 0) {
                return false;
            } else if (Double.compare(0.4, 0.4) != 0) {
                return false;
            } else if (Double.compare(8.0, 8.0) != 0) {
                return false;
            } else if (Double.compare(20.0, 20.0) != 0) {
                return false;
            } else if (Double.compare(1.0, 1.0) != 0) {
                return false;
            } else if (Double.compare(0.03, 0.03) != 0) {
                return false;
            } else if (Double.compare(4.0, 4.0) != 0) {
                return false;
            } else {
                return Double.compare(10.0, 10.0) == 0;
            }
        }
    }

}
