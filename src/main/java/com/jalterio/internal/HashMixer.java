package com.jalterio.internal;

/**
 * Small hash mixer used by equals/hashCode implementations.
 */
public abstract class HashMixer {
    /**
     * Folds one double into a running hash as (Double.hashCode(value) + acc) * k.
     */
    public static int mix(double value, int acc, int k) {
        return ((Double.hashCode(value) + acc) * k);
    }
}
