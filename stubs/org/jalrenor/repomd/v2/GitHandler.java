// Stand-in for the host server's repository-metadata git contract: only the members this library implements.
package org.jalrenor.repomd.v2;

public interface GitHandler {

    void commitChangesToFile(String repositoryKey, String filePath, String data);

    void pushChanges(String repositoryKey);
}
