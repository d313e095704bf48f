package com.garvevik.chickadee;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that keep PendingIntents apart: each call gives a new one. */
public final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
