/*
 * Hands out increasing request codes from one atomic counter starting at 1000, so no two calls get
 * the same code, even from different threads.
 */
package com.garlabex.suguajuxnyimbompya;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so no two PendingIntents of the
 * app replace each other.
 */
public final class PendingIds {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private PendingIds() {
    }

    /** A request code not returned before in this process. */
    public static int next() {
        return NEXT.getAndIncrement();
    }
}
