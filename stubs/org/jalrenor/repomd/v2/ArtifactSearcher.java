// Stand-in for the host server's repository-metadata artifact search contract: only the members this library
// implements.
package org.jalrenor.repomd.v2;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DirectoryItem;

/**
 * Searches files and folders of a repository, addressed by repository key.
 */
public interface ArtifactSearcher {

    Iterable<Artifact> findArtifacts(String repoKey, String path, String name);

    /** A null depth means anywhere at or below the path. */
    Iterable<Artifact> findArtifacts(String repoKey, String name, Integer depth, String path);

    Iterable<Artifact> findArtifactsWithProperties(String repoKey, Map<String, String> properties, String path);

    Iterable<Artifact> findArtifactsWithPropertiesAndPaging(String repoKey, Map<String, String> properties,
            String path, int offset, int limit);

    Iterable<Artifact> findArtifactsWithNoMatchingProperties(String repoKey, Set<String> propKeys, String path);

    Iterable<Artifact> findArtifactsWithNoMatchingPropertiesAndPaging(String repoKey, Set<String> propKeys,
            String path, int offset, int limit);

    Iterable<DirectoryItem> findChildren(String repoKey, String path);

    Set<Artifact> findReadableChildrenFiles(String repoKey, String path);

    List<String> findChildFoldersNames(String repoKey, String searchPath);

    List<String> findArtifactsByPattern(String repoKey, String filename, String pathPattern);
}
