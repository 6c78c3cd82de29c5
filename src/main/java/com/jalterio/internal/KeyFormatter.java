package com.jalterio.internal;

public abstract class KeyFormatter {
    /**
     * A null event or extras becomes an empty part. For example, (1000, true, null, "{}") gives
     * "1000|sample||{}".
     */
    public static String buildKey(long timestamp, boolean isSample, String event, String extras) {
        String mode = isSample ? "sample" : "stream";
        String eventPart = event != null ? event : "";
        String extrasPart = extras != null ? extras : "";
        return String.valueOf(timestamp) + '|' + mode + '|' + eventPart + '|' + extrasPart;
    }
}
