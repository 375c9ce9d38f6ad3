// Stand-in for the host server's file info value: repo path, node id, size, dates, users and checksums.
package org.talleto.model.fs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;

@Data
public class FileInfoImpl implements FileInfo {

    private final RepoPath repoPath;
    private final long id;
    private long size;
    private long created;
    private long lastModified;
    private long lastUpdated;
    private String createdBy;
    private String modifiedBy;
    private Set<ChecksumInfo> checksums = new HashSet<>();

    public FileInfoImpl(RepoPath repoPath) {
        this(repoPath, 0);
    }

    public FileInfoImpl(RepoPath repoPath, long id) {
        this.repoPath = repoPath;
        this.id = id;
    }

    public void setChecksums(Set<ChecksumInfo> checksums) {
        this.checksums = checksums == null ? new HashSet<>() : new HashSet<>(checksums);
    }

    public Set<ChecksumInfo> getChecksums() {
        return Collections.unmodifiableSet(checksums);
    }

    @Override
    public String getRepoKey() {
        return repoPath.getRepoKey();
    }

    @Override
    public String getName() {
        return repoPath.getName();
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public String getMd5() {
        return actual(ChecksumType.md5);
    }

    @Override
    public String getSha1() {
        return actual(ChecksumType.sha1);
    }

    @Override
    public String getSha2() {
        return actual(ChecksumType.sha256);
    }

    private String actual(ChecksumType type) {
        return checksums.stream()
                .filter(c -> c.getType() == type)
                .map(ChecksumInfo::getActual)
                .findFirst()
                .orElse(null);
    }
}
