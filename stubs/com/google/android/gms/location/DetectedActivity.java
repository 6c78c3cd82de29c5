// Stand-in for the Google Play services client library, which only talks to the Play services app
// on a phone (absent on a host). It keeps only the members this project calls and hands the work on
// to the Android framework.
package com.google.android.gms.location;

/** One detected activity; the type values are those Play services uses. */
public final class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() { return type; }
    /** 0 to 100. */
    public int getConfidence() { return confidence; }

    @Override
    public String toString() {
        return "DetectedActivity[type=" + type + ", confidence=" + confidence + "]";
    }
}
