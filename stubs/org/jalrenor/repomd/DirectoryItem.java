// Stand-in for the host server's repository-metadata directory item: only the members this library calls.
package org.jalrenor.repomd;

/**
 * An entry (file or folder) inside a repository, addressed by its path relative to the repository root.
 */
public interface DirectoryItem {

    String getPath();
}
