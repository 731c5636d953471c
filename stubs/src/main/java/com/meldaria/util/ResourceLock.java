// Stand-in for the ERP platform's named resource lock (in-process; one holder per name at a time).
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceLock {

    /** How long getLock waits for another holder before refusing. */
    private static final long WAIT_SECONDS = 60L;

    private static final Map<String, ReentrantLock> LOCKS = new HashMap<String, ReentrantLock>();

    /** A held lock; release it in a finally block. */
    public static class LockHandle {

        private final ReentrantLock lock;

        private boolean released;

        LockHandle(ReentrantLock lock) {
            this.lock = lock;
        }

        public void release() {
            if (!released && lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
            released = true;
        }
    }

    private ResourceLock() {
    }

    /**
     * Takes the lock named by the resource, waiting for another holder up to a minute; then refuses with an
     * IllegalStateException.
     */
    public static LockHandle getLock(String resource) {
        ReentrantLock lock;
        synchronized (LOCKS) {
            lock = LOCKS.get(resource);
            if (lock == null) {
                lock = new ReentrantLock();
                LOCKS.put(resource, lock);
            }
        }
        try {
            if (!lock.tryLock(WAIT_SECONDS, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Recurso em uso por outro processo: " + resource);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Espera pelo recurso interrompida: " + resource);
        }
        return new LockHandle(lock);
    }
}
