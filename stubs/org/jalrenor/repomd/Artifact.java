// Stand-in for the host server's repository-metadata artifact type: only the members this library calls.
package org.jalrenor.repomd;

/**
 * A file entry of a repository.
 */
public interface Artifact extends DirectoryItem {

    @Override
    String getPath();
}
