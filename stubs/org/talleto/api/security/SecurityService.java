// Stand-in for the host server's security service: only the members this library calls.
package org.talleto.api.security;

import java.util.concurrent.Callable;

public interface SecurityService {

    /** Replaces the current thread's authentication with the system user's. */
    void authenticateAsSystem();

    /** Runs the task as the system user and restores the caller's authentication afterwards. */
    void doAsSystem(Runnable runnable);

    /** Calls the task as the system user and restores the caller's authentication afterwards. */
    <T> T callAsSystem(Callable<T> callable) throws Exception;

    /** The current user's name; may be null. */
    String currentUsername();

    boolean isAnonymous();
}
