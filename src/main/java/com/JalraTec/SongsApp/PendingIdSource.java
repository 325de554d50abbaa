/*
 * Hands out increasing ints from one shared atomic counter, so calls from any thread never get the
 * same code until the counter wraps; the seed is the start time in seconds.
 */
package com.JalraTec.SongsApp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within a run and seeded from the clock so that codes
 * held from an earlier run are not handed out again.
 */
public final class PendingIdSource {
    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private PendingIdSource() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
