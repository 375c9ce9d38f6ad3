// Stand-in for the host server's repository-metadata work context (v2): only the members this library
// implements and calls.
package org.jalrenor.repomd.v2;

import java.util.concurrent.Callable;

/**
 * Per-request state bound to one repository key, with a free-form parameter map.
 */
public interface RepoWorkContext {

    String getRepoKey();

    void addParam(String key, Object value);

    Object getParam(String key);

    void doAsSystem(Runnable runnable);

    <T> T callAsSystem(Callable<T> callable) throws Exception;

    void setSystem();

    void unsetSystem();

    RepoWorkContext copyWithRepoKey(String repoKey);
}
