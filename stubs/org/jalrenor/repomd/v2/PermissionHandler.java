// Stand-in for the host server's repository-metadata permission contract: only the members this library
// implements.
package org.jalrenor.repomd.v2;

public interface PermissionHandler {

    boolean canRead(String repoKey, String path);

    boolean canWrite(String repoKey, String path);

    boolean canDelete(String repoKey, String path);

    boolean canAnnotate(String repoKey, String path);

    /** May be null. */
    String getCurrentUserName();

    boolean isAnonymous();
}
