/*
 * Immutable record of one location fix, holding position, accuracy, a millisecond time, speed and
 * bearing, with equality and hashing over all six fields.
 */
package com.jalterio.internal;

public final class GpsSample {
	public final double latitude;
	public final double longitude;
	public final double accuracyM;
	public final long timeMs;
	public final double speedMps;
	public final double bearingDeg;

	/**
	 * Values are stored as given, so latitude, bearing or accuracy are not range-checked or
	 * normalized here.
	 */
	public GpsSample(double latitude, double longitude, double accuracyM, long timeMs, double speedMps, double bearingDeg) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracyM = accuracyM;
		this.timeMs = timeMs;
		this.speedMps = speedMps;
		this.bearingDeg = bearingDeg;
	}

	@Override
	public final String toString() {
		return "GpsSample(latitude=" + this.latitude + ", longitude=" + this.longitude + ", accuracyM=" + this.accuracyM + ", timeMs=" + this.timeMs + ", speedMps=" + this.speedMps + ", bearingDeg=" + this.bearingDeg + ")";
	}

	@Override
	public final int hashCode() {
		int hash = Double.hashCode(this.latitude) * 31;
		hash = HashMixer.mix(this.longitude, hash, 31);
		hash = HashMixer.mix(this.accuracyM, hash, 31);
		// timeMs goes through Long.hashCode, which mixes its high and low 32 bits, instead of
		// HashMixer, which takes a double.
		hash = (Long.hashCode(this.timeMs) + hash) * 31;
		hash = HashMixer.mix(this.speedMps, hash, 31);
		return Double.hashCode(this.bearingDeg) + hash;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (!(other instanceof GpsSample)) {
			return false;
		} else {
			GpsSample sample = (GpsSample)other;
			if (Double.compare(this.latitude, sample.latitude) != 0) {
				return false;
			} else if (Double.compare(this.longitude, sample.longitude) != 0) {
				return false;
			} else if (Double.compare(this.accuracyM, sample.accuracyM) != 0) {
				return false;
			} else if (this.timeMs != sample.timeMs) {
				return false;
			} else if (Double.compare(this.speedMps, sample.speedMps) != 0) {
				return false;
			} else {
				return Double.compare(this.bearingDeg, sample.bearingDeg) == 0;
			}
		}
	}
}
