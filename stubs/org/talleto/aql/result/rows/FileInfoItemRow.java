// Stand-in for the host server's lazily streamed file row: the item's location and its repo path.
package org.talleto.aql.result.rows;

import lombok.Data;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

@Data
public class FileInfoItemRow {
    private long nodeId;
    private String repo;
    private String path;
    private String name;

    /** Path "." (or none) means the item sits at the repo root. */
    public RepoPath getRepoPath() {
        if (path == null || path.isEmpty() || ".".equals(path)) {
            return RepoPathFactory.create(repo, name);
        }
        return RepoPathFactory.create(repo, path + "/" + name);
    }
}
