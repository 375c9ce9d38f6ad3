/*
 * Adapts a repository file's metadata to the repomd Artifact interface, reading each value from
 * the wrapped FileInfo on every call. Only the SHA-256 getter does more, falling back to the
 * file's stored properties when the metadata lacks that checksum. Equality and hashing rest
 * entirely on the wrapped FileInfo.
 */
package org.talleto.addon.common.repomd;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.jalrenor.repomd.Artifact;

/**
 * {@link Artifact} based on {@link FileInfo}
 *
 */
public class ArtifactoryArtifact implements Artifact {

    private final FileInfo fileInfo;

    public ArtifactoryArtifact(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public String getRepoId() {
        return fileInfo.getRepoKey();
    }

    @Override
    public String getPath() {
        return fileInfo.getRepoPath().getPath();
    }

    public String getMd5() {
        return fileInfo.getMd5();
    }

    public String getSha1() {
        return fileInfo.getSha1();
    }

    /**
     * The properties service is looked up from the application context only when the metadata
     * checksum is null, empty or whitespace; the result is then the first value of the file's
     * sha256 property.
     */
    public String getSha256() {
        String sha256 = fileInfo.getSha2();
        if (StringUtils.isBlank(sha256)) {
            PropertiesService propertiesService = ContextHelper.get().beanForType(PropertiesService.class);
            Properties properties = propertiesService.getProperties(fileInfo);
            sha256 = properties.getFirst("sha256");
        }
        return sha256;
    }

    public long getLength() {
        return fileInfo.getSize();
    }

    public long getLastModified() {
        return fileInfo.getLastModified();
    }

    public String getName() {
        return fileInfo.getName();
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactoryArtifact that = (ArtifactoryArtifact) o;
        // Instances are equal only when both are exactly this class and their FileInfo objects are
        // equal, so a subclass never equals a plain instance.
        return fileInfo.equals(that.fileInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileInfo);
    }

    @Override
    public String toString() {
        return "ArtifactoryArtifact{" +
                "fileInfo=" + fileInfo +
                '}';
    }
}
