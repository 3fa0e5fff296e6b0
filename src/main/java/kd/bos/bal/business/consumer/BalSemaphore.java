package kd.bos.bal.business.consumer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Non-blocking counting semaphore shared by all threads of one key. close() releases only what
 * the closing thread acquired, so it can be used as a resource whether acquire succeeded or not.
 */
class BalSemaphore implements AutoCloseable {

    private final AtomicInteger count = new AtomicInteger();
    private final ThreadLocal<Integer> held = ThreadLocal.withInitial(() -> 0);

    /**
     * Succeeds while fewer than limit permits are taken; a limit of 0 never succeeds.
     */
    boolean acquire(int limit) {
        int current;
        do {
            current = count.get();
            if (current >= limit) {
                return false;
            }
        } while (!count.compareAndSet(current, current + 1));
        held.set(held.get() + 1);
        return true;
    }

    int getCurrentCount() {
        return count.get();
    }

    @Override
    public void close() {
        int own = held.get();
        if (own > 0) {
            held.set(own - 1);
            count.decrementAndGet();
        }
    }
}
