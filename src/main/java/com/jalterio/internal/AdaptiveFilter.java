/*
 * Smooths a stream of speed readings with a one-dimensional Kalman filter whose noise terms come
 * from the reported accuracy, the speed and a jitter value. Callers may call updateNoise to reset
 * both noise terms before filter. filter predicts by adding processNoise to the covariance, then
 * corrects toward the new reading, then moves measurementNoise up or down by 2% depending on how
 * surprising the reading was. All state lives in public mutable fields, so qScale and rScale can
 * be changed between calls to scale the noise.
 */
package com.jalterio.internal;

import kotlin.ranges.RangesKt;

/**
 * `needsSeed` being true means no sample has been filtered yet. The first filter call seeds the
 * estimate and clears it. Noise values are variances in squared speed units.
 */
public final class AdaptiveFilter {
    public double estimate;
    public double covariance;
    public double processNoise;
    public double measurementNoise;
    public boolean needsSeed;
    public double qScale;
    public double rScale;

    public AdaptiveFilter() {
        this.estimate = 0.0;
        // This starting covariance is replaced on the first filter call, before it is ever used.
        this.covariance = 10.0;
        this.processNoise = 0.25;
        this.measurementNoise = 4.0;
        this.needsSeed = true;
        this.qScale = 1.0;
        this.rScale = 1.0;
    }

    public final void updateNoise(double speedMps, double accuracyM, double jitterG) {
        // A non-positive accuracy falls back to 2.0, the lowest value the clamp below accepts.
        if (accuracyM <= 0.0) {
            accuracyM = 2.0;
        }

        double clampedAccuracy = RangesKt.coerceIn(accuracyM, 2.0, 100.0);
        // Accuracy is clamped to [2, 100], squared and scaled by rScale, and the result clamped to
        // [4, 10000]; for example, accuracy 5 with rScale 1 gives 25.
        this.measurementNoise = RangesKt.coerceIn(clampedAccuracy * clampedAccuracy * this.rScale, 4.0, 10000.0);
        double speedBase = speedMps < 3.0 ? 1.0 : (speedMps < 20.0 ? 2.0 : 3.5);
        // Jitter is raised to at least 5 before scaling, so this term is at least 1.5; for
        // example, jitter 2 gives 1.5, and at speed 25 the base of 3.5 wins, giving processNoise
        // 12.25 with qScale 1.
        double jitterBoost = Math.max(Math.max(jitterG, 5.0) * 0.3, 1.0);
        double q = Math.max(speedBase, jitterBoost);
        this.processNoise = RangesKt.coerceIn(q * q * this.qScale, 0.1, 400.0);
    }

    // Scalar Kalman step; the measurement noise adapts to the normalized innovation.
    public final double filter(double speedMps, double accuracyM) {
        // The first reading becomes the estimate directly. Covariance is set to that reading's
        // measurement variance, or to the current measurementNoise when the accuracy is
        // non-positive.
        if (this.needsSeed) {
            this.needsSeed = false;
            this.estimate = speedMps;
            double initialCov;
            if (accuracyM <= 0.0) {
                initialCov = this.measurementNoise;
            } else {
                double clamped = RangesKt.coerceIn(accuracyM, 2.0, 100.0);
                initialCov = RangesKt.coerceIn(clamped * clamped * this.rScale, 4.0, 10000.0);
            }

            this.covariance = initialCov;
            return this.estimate;
        } else {
            double predCov = this.covariance + this.processNoise;
            double innovation = speedMps - this.estimate;
            double measurementVar;
            if (accuracyM <= 0.0) {
                measurementVar = this.measurementNoise;
            } else {
                double clamped = RangesKt.coerceIn(accuracyM, 2.0, 100.0);
                measurementVar = RangesKt.coerceIn(clamped * clamped * this.rScale, 4.0, 10000.0);
            }

            double innovationCov = predCov + measurementVar;
            // For example, predCov 10 and measurementVar 4 give a gain of about 0.714, so a
            // reading 5 above the estimate moves it up by about 3.57.
            double kalmanGain = predCov / innovationCov;
            this.estimate += kalmanGain * innovation;
            this.covariance = (1.0 - kalmanGain) * predCov;
            // NIS is the squared innovation over its variance, and the floor keeps the divisor
            // nonzero. Above 1.2, measurementNoise grows 2%, and below 0.8 it shrinks 2%, within
            // [4, 10000]. Later calls use this adapted value only when accuracy is non-positive.
            double nis = innovation * innovation / Math.max(innovationCov, 1.0E-6);
            this.measurementNoise = nis > 1.2 ? Math.min(this.measurementNoise * 1.02, 10000.0) : (nis < 0.8 ? Math.max(this.measurementNoise * 0.98, 4.0) : this.measurementNoise);
            return this.estimate;
        }
    }
}
