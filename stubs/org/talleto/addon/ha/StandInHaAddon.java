// Stand-in for the host server's HA add-on: a single node whose conflicts guards are local locks.
package org.talleto.addon.ha;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.jalrenor.common.concurrency.ConflictGuard;
import org.jalrenor.common.concurrency.ConflictsGuard;
import org.talleto.addon.HaAddon;
import org.springframework.stereotype.Component;

@Component
public class StandInHaAddon implements HaAddon {

    private final Map<String, ConflictsGuard<?>> guards = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> ConflictsGuard<T> getConflictsGuard(String mapName) {
        return (ConflictsGuard<T>) guards.computeIfAbsent(mapName, name -> new LocalConflictsGuard<T>());
    }

    /** One reentrant lock per key, the same lock for the same key. */
    private static class LocalConflictsGuard<K> implements ConflictsGuard<K> {
        private final Map<K, ReentrantLock> locks = new ConcurrentHashMap<>();

        @Override
        public ConflictGuard getLock(K key) {
            ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
            return new ConflictGuard() {
                @Override
                public boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException {
                    return lock.tryLock(timeout, timeUnit);
                }

                @Override
                public void unlock() {
                    lock.unlock();
                }
            };
        }
    }
}
