/*
 * Adapts a RepoResourceInfo to the repomd Artifact interface, reading each value from it on every
 * call. Unlike the FileInfo-based artifact, the SHA-256 comes only from the resource's own
 * metadata with no property fallback, and equality stays object identity.
 */
package org.talleto.addon.common.repomd;

import org.talleto.resource.RepoResourceInfo;
import org.jalrenor.repomd.Artifact;

/**
 * {@link Artifact} based on {@link RepoResourceInfo}
 *
 */
public class ArtifactoryRepoResourceInfoArtifact implements Artifact {

    private RepoResourceInfo repoResourceInfo;

    public ArtifactoryRepoResourceInfoArtifact(RepoResourceInfo repoResourceInfo) {
        this.repoResourceInfo = repoResourceInfo;
    }

    /**
     * The repo id comes from the resource's repo path, not from a separate key field.
     */
    public String getRepoId() {
        return repoResourceInfo.getRepoPath().getRepoKey();
    }

    @Override
    public String getPath() {
        return repoResourceInfo.getRepoPath().getPath();
    }

    public String getMd5() {
        return repoResourceInfo.getMd5();
    }

    public String getSha1() {
        return repoResourceInfo.getSha1();
    }

    public String getSha256() {
        return repoResourceInfo.getSha2();
    }

    public long getLength() {
        return repoResourceInfo.getSize();
    }

    public long getLastModified() {
        return repoResourceInfo.getLastModified();
    }

    public String getName() {
        return repoResourceInfo.getName();
    }
}
