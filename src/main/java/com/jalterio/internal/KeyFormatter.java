package com.jalterio.internal;

public abstract class KeyFormatter {
    /**
     * A null type or provider becomes an empty part. For example, (1000, true, null, "gps") gives
     * "1000|sample||gps".
     */
    public static String buildKey(long timestamp, boolean isSample, String type, String locationProvider) {
        String mode = isSample ? "sample" : "stream";
        String var4 = type != null ? type : "";
        String var6 = locationProvider != null ? locationProvider : "";
        return String.valueOf(timestamp) + '|' + mode + '|' + var4 + '|' + var6;
    }
}
