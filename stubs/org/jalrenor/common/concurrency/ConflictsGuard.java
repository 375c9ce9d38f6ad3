// Stand-in for the host server's keyed lock provider: only the members this library calls.
package org.jalrenor.common.concurrency;

/**
 * Hands out one lock per key; the same key always yields a lock guarding the same thing.
 */
public interface ConflictsGuard<K> {

    ConflictGuard getLock(K key);
}
