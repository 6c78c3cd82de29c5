/*
 * Pairs a heading in degrees with a flag saying whether it should be emitted, with value equality
 * over both.
 */
package com.jalterio.internal;

public final class HeadingResult {
    public final boolean shouldEmit;
    public final double headingDeg;

    /**
     * The heading comes first in the arguments and the flag second, the reverse of the field and
     * toString order.
     */
    public HeadingResult(double headingDeg, boolean shouldEmit) {
        this.shouldEmit = shouldEmit;
        this.headingDeg = headingDeg;
    }

    @Override
    public final String toString() {
        return "HeadingResult(shouldEmit=" + this.shouldEmit + ", headingDeg=" + this.headingDeg + ")";
    }

    @Override
    public final int hashCode() {
        // The hash is the flag's hash times 31 plus the heading's hash, and equals checks the flag
        // before the heading.
        int hash = Boolean.hashCode(this.shouldEmit) * 31;
        return hash + Double.hashCode(this.headingDeg);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof HeadingResult)) {
            return false;
        } else {
            HeadingResult result = (HeadingResult)other;
            if (this.shouldEmit != result.shouldEmit) {
                return false;
            } else {
                return Double.compare(this.headingDeg, result.headingDeg) == 0;
            }
        }
    }

}
