package com.mivorio.dev432666.app395821.Salsa.radio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so PendingIntents that differ only
 * in their extras are not merged.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
