/*
 * Wraps one untyped double-ended queue that callers fill and drain directly.
 */
package com.jalterio.internal;

import kotlin.collections.ArrayDeque;

public final class SampleBuffer {
    public final ArrayDeque queue = new ArrayDeque();
}
