// Stand-in for the Google Play services client library, which only talks to the Play services app
// on a phone (absent on a host). It keeps only the members this project calls and hands the work on
// to the Android framework.
package com.google.android.gms.tasks;

/** Accepted by getCurrentLocation and not consulted: this project passes null. */
public abstract class CancellationToken {
}
