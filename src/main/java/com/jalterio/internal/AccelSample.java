/*
 * Immutable value holding one accelerometer reading, a timestamp and three axis values, with
 * equality and hashing over all four fields.
 */
package com.jalterio.internal;

public final class AccelSample {
    public final double timestamp;
    public final double accelX;
    public final double accelY;
    public final double accelZ;

    public AccelSample(double timestamp, double accelX, double accelY, double accelZ) {
        this.timestamp = timestamp;
        this.accelX = accelX;
        this.accelY = accelY;
        this.accelZ = accelZ;
    }

    @Override
    public final String toString() {
        return "AccelSample(t=" + this.timestamp + ", x=" + this.accelX + ", y=" + this.accelY + ", z=" + this.accelZ + ")";
    }

    @Override
    public final int hashCode() {
        // The fields are folded in a fixed order, timestamp then x, y and z, into a base-31
        // polynomial through HashMixer.mix, so equal samples always get equal hashes.
        int lc = Double.hashCode(this.timestamp) * 31;
        lc = HashMixer.mix(this.accelX, lc, 31);
        lc = HashMixer.mix(this.accelY, lc, 31);
        return Double.hashCode(this.accelZ) + lc;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AccelSample)) {
            return false;
        } else {
            AccelSample sample = (AccelSample)other;
            // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike
            // ==, which keeps equals consistent with Double.hashCode.
            if (Double.compare(this.timestamp, sample.timestamp) != 0) {
                return false;
            } else if (Double.compare(this.accelX, sample.accelX) != 0) {
                return false;
            } else if (Double.compare(this.accelY, sample.accelY) != 0) {
                return false;
            } else {
                return Double.compare(this.accelZ, sample.accelZ) == 0;
            }
        }
    }

}
