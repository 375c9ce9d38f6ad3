// Stand-in for the host server's converters from query rows to file infos.
package org.talleto.aql;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.fs.FileInfo;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

public class AqlConverts {

    /** Repo path and node id only. */
    public static final Function<AqlItem, FileInfo> toMinimalFileInfo =
            item -> new FileInfoImpl(repoPath(item), item.getNodeId());

    /** Repo path, node id, size, dates, authors and checksums. */
    public static final Function<AqlItem, FileInfo> toFileInfo = item -> {
        FileInfoImpl fileInfo = new FileInfoImpl(repoPath(item), item.getNodeId());
        fileInfo.setSize(item.getSize());
        fileInfo.setCreated(time(item.getCreated()));
        fileInfo.setLastModified(time(item.getModified()));
        fileInfo.setLastUpdated(time(item.getUpdated()));
        fileInfo.setCreatedBy(item.getCreatedBy());
        fileInfo.setModifiedBy(item.getModifiedBy());
        Set<ChecksumInfo> checksums = new HashSet<>();
        checksums.add(new ChecksumInfo(ChecksumType.md5, item.getOriginalMd5(), item.getActualMd5()));
        checksums.add(new ChecksumInfo(ChecksumType.sha1, item.getOriginalSha1(), item.getActualSha1()));
        if (StringUtils.isNotBlank(item.getSha2())) {
            checksums.add(new ChecksumInfo(ChecksumType.sha256, "NO_ORIG", item.getSha2()));
        }
        fileInfo.setChecksums(checksums);
        return fileInfo;
    };

    private AqlConverts() {
    }

    private static long time(Date date) {
        return date == null ? 0 : date.getTime();
    }

    /** Path "." (or none) means the item sits at the repo root. */
    private static RepoPath repoPath(AqlItem item) {
        String path = item.getPath();
        if (StringUtils.isEmpty(path) || ".".equals(path)) {
            return RepoPathFactory.create(item.getRepo(), item.getName());
        }
        return RepoPathFactory.create(item.getRepo(), path + "/" + item.getName());
    }
}
