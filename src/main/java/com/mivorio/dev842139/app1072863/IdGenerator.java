/*
 * Hands out 1, 2, 3 and so on from one process-wide atomic counter, so callers on different
 * threads never get the same value.
 */
package com.mivorio.dev842139.app1072863;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of the app uses. */
public class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    public static int nextId() {
        return last.incrementAndGet();
    }
}
