package com.obvavik.shmohamad;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide unique ints, used as PendingIntent request codes.
 */
public final class UniqueIds {

    private static final AtomicInteger counter = new AtomicInteger();

    private UniqueIds() {
    }

    public static int next() {
        // The first id is 1. After Integer.MAX_VALUE calls it wraps to negative values without an
        // error.
        return counter.incrementAndGet();
    }
}
