/*
 * Immutable azimuth reading stamped with a millisecond time; its text, hash and equality also
 * carry a fixed zero accuracy.
 */
package com.jalterio.internal;

public final class HeadingSample {
    public final double azimuthDeg;
    public final long timeMs;

    /**
     * The azimuth is stored as given, not wrapped into [0, 360).
     */
    public HeadingSample(double azimuthDeg, long timeMs) {
        this.azimuthDeg = azimuthDeg;
        this.timeMs = timeMs;
    }

    // The accuracy is always reported as 0.0.
    @Override
    public final String toString() {
        return "HeadingSample(azimuthDeg=" + this.azimuthDeg + ", timeMs=" + this.timeMs + ", accuracyDeg=" + 0.0 + ")";
    }

    @Override
    public final int hashCode() {
        int hash = Double.hashCode(this.azimuthDeg) * 31;
        hash = (Long.hashCode(this.timeMs) + hash) * 31;
        // The constant 0.0 adds the same amount to every hash, so only azimuthDeg and timeMs tell
        // samples apart.
        return Double.hashCode(0.0) + hash;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof HeadingSample)) {
            return false;
        } else {
            HeadingSample sample = (HeadingSample)other;
            if (Double.compare(this.azimuthDeg, sample.azimuthDeg) != 0) {
                return false;
            } else if (this.timeMs != sample.timeMs) {
                return false;
            } else {
                // This constant comparison always succeeds, so two samples are equal exactly when
                // azimuth and time match.
                return Double.compare(0.0, 0.0) == 0;
            }
        }
    }
}
