/*
 * Artifact identified only by repository key and path, built from a bare repo path rather than
 * from full file metadata.
 */
package org.talleto.addon.common.repomd;

import org.talleto.model.fs.FileInfoImpl;
import org.talleto.repo.RepoPath;

/**
 * Unique artifact only per path
 *
 */
public class PathUniqueArtifact extends ArtifactoryArtifact {

    public PathUniqueArtifact(RepoPath repoPath) {
        super(new FileInfoImpl(repoPath));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PathUniqueArtifact that = (PathUniqueArtifact) o;

        // Two instances match when both repo id and path are equal, with two nulls counting as
        // equal, whatever other file data differs.
        if (getRepoId() != null ? !getRepoId().equals(that.getRepoId()) : that.getRepoId() != null) return false;
        return getPath() != null ? getPath().equals(that.getPath()) : that.getPath() == null;

    }

    @Override
    public int hashCode() {
        // Standard 31-based hash over the same two fields as equals, so equal instances get the
        // same hash.
        int result = getRepoId() != null ? getRepoId().hashCode() : 0;
        result = 31 * result + (getPath() != null ? getPath().hashCode() : 0);
        return result;
    }
}
