// Stand-in for the Google Play services client library, which only talks to the Play services app
// on a phone (absent on a host). It keeps only the members this project calls and hands the work on
// to the Android framework.
package com.google.android.gms.location;

/** Parameters of a one-fix request. */
public final class CurrentLocationRequest {
    private final long maxUpdateAgeMillis;
    private final long durationMillis;

    private CurrentLocationRequest(Builder b) {
        maxUpdateAgeMillis = b.maxUpdateAgeMillis;
        durationMillis = b.durationMillis;
    }

    /** A cached fix at most this old answers at once; 0 always waits for a new fix. */
    public long getMaxUpdateAgeMillis() { return maxUpdateAgeMillis; }
    /** With no fix by then, the task completes with null. */
    public long getDurationMillis() { return durationMillis; }

    public static final class Builder {
        private long maxUpdateAgeMillis = 60_000L;
        private long durationMillis = Long.MAX_VALUE;

        /** Changes nothing here: every request goes to the GPS provider. */
        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long millis) {
            if (millis < 0) throw new IllegalArgumentException("maxUpdateAgeMillis must be >= 0");
            maxUpdateAgeMillis = millis;
            return this;
        }

        public Builder setDurationMillis(long millis) {
            if (millis <= 0) throw new IllegalArgumentException("durationMillis must be > 0");
            durationMillis = millis;
            return this;
        }

        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(this);
        }
    }
}
