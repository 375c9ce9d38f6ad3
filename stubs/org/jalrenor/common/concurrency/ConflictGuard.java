// Stand-in for the host server's single-key lock: only the members this library calls.
package org.jalrenor.common.concurrency;

import java.util.concurrent.TimeUnit;

public interface ConflictGuard {

    /**
     * @return true when the lock was acquired within the timeout
     */
    boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException;

    void unlock();
}
