/*
 * Looks up artifacts, child items and folder names in a repository by building AQL queries and
 * running them eagerly through the AQL service, with the repository service used for visibility,
 * blackout checks and direct child listing. Name and path searches build an AND clause from repo,
 * depth, path, name and type criteria through the filterBy helpers, then executeQuery maps rows to
 * minimal file info, drops paths the repository service reports as not visible, and wraps them as
 * artifacts. Property searches go through findFilesInfoByProperty, which returns nothing for a
 * missing or blacked-out repository, applies paging and converts full rows through toFileInfo. The
 * two pattern searches require a path containing both '*' and '/' and return plain strings rather
 * than artifacts.
 */
package org.talleto.addon.common.repomd.v2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.aql.AqlConverts;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.api.internal.AqlBase.AndClause;
import org.talleto.aql.api.internal.AqlBase.CriteriaClause;
import org.talleto.aql.api.internal.AqlBase.OrClause;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.fs.FileInfo;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DirectoryItem;
import org.jalrenor.repomd.util.CollectionUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.jalrenor.repomd.v2.ArtifactSearcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static org.talleto.addon.common.repomd.v2.ArtifactoryRepoService.repoPath;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.and;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.depth;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.itemId;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.name;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.or;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.path;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.property;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.repo;
import static org.talleto.aql.api.domain.sensitive.AqlApiItem.type;

@Service
public class ArtifactSearcherImpl implements ArtifactSearcher {
    private static final Logger log = LoggerFactory.getLogger(ArtifactSearcherImpl.class);

    private final AqlService aqlService;
    private final InternalRepositoryService repositoryService;
    /**
     * Passed as the limit by the non-paging property searches; findFilesInfoByProperty only sets a
     * limit when it is above zero, so -1 leaves the query unbounded.
     */
    private static final int UNLIMITED = -1;

    @Autowired
    public ArtifactSearcherImpl(AqlService aqlService, InternalRepositoryService repositoryService) {
        this.aqlService = aqlService;
        this.repositoryService = repositoryService;
    }

    @Override
    public Iterable<Artifact> findArtifacts(String repoKey, String path, String name) {
        // The parameter order differs from the four-argument overload: path and name swap places
        // here, and a null depth selects the "at or below the path" depth rule instead of an exact
        // depth.
        return findArtifacts(repoKey, name, null, path);
    }

    @Override
    public Iterable<Artifact> findArtifacts(String repoKey, String name, @Nullable Integer depth, String path) {
        // Blank values become null and others are trimmed, so a name of "  " adds no name filter
        // and a blank path is handled as no path.
        name = StringUtils.isBlank(name) ? null : name.trim();
        path = StringUtils.isBlank(path) ? null : path.trim();
        RepoPath repoPath = repoPath(repoKey, path);
        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        // Only the fields needed to build minimal file info are requested, which is all
        // executeQuery uses.
        query.include(repo(), itemId(), path(), name(), type());

        // The clause always restricts to the repository key and to items of type file; depth, path
        // and name criteria are added depending on the arguments.
        AndClause<AqlApiItem> and = getFindArtifactsAndClauseFilters(path, name, repoPath, depth);

        query.filter(and);
        query.distinct(false);
        return executeQuery(query);
    }

    @Override
    public Iterable<Artifact> findArtifactsWithProperties(String repoKey, Map<String, String> properties,
            @Nullable String path) {
        // Offset 0 with UNLIMITED returns every matching row in one query.
        return findArtifactsWithPropertiesAndPaging(repoKey, properties, path, 0, UNLIMITED);
    }

    @Override
    public Iterable<Artifact> findArtifactsWithPropertiesAndPaging(String repoKey, Map<String, String> properties,
            @Nullable String path, int offset, int limit) {
        // Passing null for the excluded keys makes filterByProperties take the matching-properties
        // branch.
        List<FileInfoImpl> rows = findFilesInfoByProperty(repoKey, properties, null, path, offset, limit);
        return rows.stream().map(ArtifactoryArtifact::new).collect(Collectors.toList());
    }

    @Override
    public Iterable<Artifact> findArtifactsWithNoMatchingProperties(String repoKey, Set<String> propKeys,
            @Nullable String path) {
        // Offset 0 with UNLIMITED returns every matching row in one query.
        return findArtifactsWithNoMatchingPropertiesAndPaging(repoKey, propKeys, path, 0, UNLIMITED);
    }

    @Override
    public Iterable<Artifact> findArtifactsWithNoMatchingPropertiesAndPaging(String repoKey, Set<String> propKeys,
            @Nullable String path, int offset, int limit) {
        // The non-empty key set makes filterByProperties add one notMatches criterion per key and
        // ignore the properties map.
        List<FileInfoImpl> rows = findFilesInfoByProperty(repoKey, null, propKeys, path, offset, limit);
        return rows.stream().map(ArtifactoryArtifact::new).collect(Collectors.toList());
    }

    @Override
    @Nonnull
    public Iterable<DirectoryItem> findChildren(String repoKey, String path) {
        path = StringUtils.isBlank(path) ? null : path.trim();
        RepoPath repoPath = repoPath(repoKey, path);
        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        query.include(repo(), itemId(), path(), name());
        AndClause and = and();
        // Children are found by query, not by directory listing: the repo key, an exact depth one
        // below the path, and the path prefix together select the direct children.
        and.append(repo().equal(repoPath.getRepoKey()));

        filterByExactDepth(path, and);
        filterByPath(repoPath, and);
        // Type any keeps both files and folders, unlike findArtifacts, which keeps files only.
        and.append(type().equal(AqlItemTypeEnum.any.signature));
        query.filter(and);
        // The visibility-filtered artifacts are copied into a new LinkedList to match the
        // DirectoryItem return type.
        return new LinkedList<DirectoryItem>(executeQuery(query));
    }

    @Override
    @Nonnull
    public Set<Artifact> findReadableChildrenFiles(String repoKey, String path) {
        // Lists children through the repository service instead of AQL; folders are dropped, every
        // remaining child is cast to FileInfo, and collecting into a Set merges children that
        // compare equal.
        return repositoryService.getChildren(repoPath(repoKey, path))
                .stream()
                .filter(c -> !c.isFolder())
                .map(c -> new ArtifactoryArtifact((FileInfo) c))
                .collect(Collectors.toSet());
    }

    @Override
    @Nonnull
    public List<String> findChildFoldersNames(@Nonnull String repoKey, String searchPath) {
        // The path must contain both '*' and '/', otherwise IllegalStateException is thrown. The
        // depth clause selects folders one level below the pattern's element count. The result
        // holds each matched folder's name.
        if (StringUtils.isEmpty(searchPath) || !searchPath.contains("*") || !searchPath.contains("/")) {
            throw new IllegalStateException("Search path is either empty, or doesn't contain '*' or '/'");
        }
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(repo().equal(repoKey),
                        depth().equal(PathUtils.getPathElements(searchPath).length + 1),
                        type().equal(AqlItemTypeEnum.folder.signature),
                        path().matches(searchPath))).include(name(), repo(), path(), type(), depth());

        // Only each folder's name is returned, in result order, so folders with the same name
        // under different matched paths appear more than once.
        return aqlService.executeQueryEager(query).getResults().stream().map(AqlItem::getName).collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public List<String> findArtifactsByPattern(String repoKey, String filename, String pathPattern) {
        if (StringUtils.isEmpty(pathPattern) || !pathPattern.contains("*") || !pathPattern.contains("/")) {
            throw new IllegalStateException("Search path is either empty, or doesn't contain '*' or '/'");
        }
        // The file name is compared with equal, so wildcards in filename are matched literally
        // here, unlike filterByName.
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(repo().equal(repoKey),
                        name().equal(filename),
                        path().matches(pathPattern))).include(name(), repo(), path(), type(), depth());

        // Each hit becomes "path/name"; a row with path "org/lib" and name "a.jar" yields
        // "org/lib/a.jar".
        return aqlService.executeQueryEager(query).getResults().stream()
                .map(aqlItem -> String.join("/", aqlItem.getPath(), aqlItem.getName())).collect(Collectors.toList());
    }

    private AndClause<AqlApiItem> getFindArtifactsAndClauseFilters(String path, String filename, RepoPath repoPath,
            @Nullable Integer depth) {
        AndClause<AqlApiItem> and = and();
        and.append(repo().equal(repoPath.getRepoKey()));
        // With no depth, items at any depth below the path are accepted and the path must equal or
        // lie under repoPath.
        if (depth == null) {
            filterByDepth(path, and);
            filterByPath(repoPath, and);
        } else {
            // With a depth, only that exact depth is accepted, and a non-blank path is applied as
            // a match pattern on the item's own path rather than as a prefix with descendants.
            and.append(depth().equal(depth.intValue()));
            if (StringUtils.isNotBlank(repoPath.getPath())) {
                and.append(path().matches(repoPath.getPath()));
            }
        }
        filterByName(filename, and);
        // Folders are excluded, so name and path searches return files only.
        and.append(type().equal("file"));
        return and;
    }

    private void filterByDepth(String path, AndClause and) {
        int length = PathUtils.getPathElements(path).length;
        // Requires items deeper than the path itself; for a path with two elements the clause
        // becomes depth >= 3, admitting its direct children and everything below.
        and.append(depth().greaterEquals(length + 1));
        log.debug("Added AND clause to the artifact search query: AND depth>={}", length + 1);
    }

    private void filterByExactDepth(String path, AndClause and) {
        int length = PathUtils.getPathElements(path).length;
        // Accepts only the level directly below the path; for a path with two elements this is
        // depth == 3.
        and.append(depth().equal(length + 1));
        log.debug("Added AND clause to the artifact search query: AND depth=={}", length + 1);
    }

    private void filterByPath(RepoPath repoPath, AndClause<AqlApiItem> and) {
        // At the repository root no path criterion is added, so the depth clause alone decides
        // which items match.
        if (!repoPath.isRoot()) {
            CriteriaClause<AqlApiItem> matches = path().matches(repoPath.getPath() + "/*");
            CriteriaClause<AqlApiItem> equal = path().equal(repoPath.getPath());
            OrClause<AqlApiItem> or = or();
            or.append(matches);
            or.append(equal);
            and.append(or);
            log.debug("Added OR clause to the artifact search query: AND (node_path='{}' OR node_path like '{}/*')",
                    repoPath.getPath(), repoPath.getPath());
        }
    }

    private void filterByName(String filename, AndClause<AqlApiItem> and) {
        // A blank name or a lone "*" adds no criterion, so every name matches.
        if (StringUtils.isNotBlank(filename) && !filename.equals("*")) {
            // "*.jar" or "lib?.jar" become pattern matches; "app.jar" becomes an exact comparison.
            if (filename.contains("*") || filename.contains("?")) {
                and.append(name().matches(filename));
                log.debug("Added AND clause to the artifact search query: AND node_name LIKE {}", filename);
            } else {
                and.append(name().equal(filename));
                log.debug("Added AND clause to the artifact search query: AND node_name = {}", filename);
            }
        }
    }

    private List<FileInfoImpl> findFilesInfoByProperty(String repoKey, Map<String, String> propertiesToMatch,
            Set<String> propKeysToNotMatch, @Nullable String path, int offset, int limit) {
        // A repository key that resolves to no local, federated or cached repository, or to one
        // that is blacked out, yields an empty list without running a query.
        if (isRepoBlackedOut(repoKey)) {
            return Lists.newArrayList();
        }
        AndClause<AqlApiItem> and = filterByProperties(repoKey, propertiesToMatch, propKeysToNotMatch, path);
        AqlApiItem aql = AqlApiItem.create().filter(and);
        // Any offset of zero or more is applied; a negative offset is left unset.
        if (offset >= 0) {
            aql.offset(offset);
        }
        if (limit > 0) {
            // A limit of zero or below (UNLIMITED included) sets no limit.
            aql.limit(limit);
        }
        log.debug("Executing AQL query");
        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(aql);
        log.debug("Successfully finished to find artifacts by properties");
        // Unlike executeQuery, these results are not filtered by isRepoPathVisible; each row is
        // converted through toFileInfo.
        return result.getResults().stream().map(toFileInfo).collect(Collectors.toList());
    }

    private boolean isRepoBlackedOut(String repoKey) {
        LocalRepo localOrCachedRepo = repositoryService.localFederatedOrCachedRepositoryByKey(repoKey);
        if (localOrCachedRepo == null || localOrCachedRepo.isBlackedOut()) {
            log.debug("Repo '{}' is blacked out", repoKey);
            return true;
        }
        return false;
    }

    @VisibleForTesting
    AndClause<AqlApiItem> filterByProperties(String repoKey, Map<String, String> propertiesToMatch,
            Set<String> propKeysToNotMatch, @Nullable String path) {
        AndClause<AqlApiItem> and = AqlBase.and();
        and.append(repo().equal(repoKey));
        // A path containing '*' is matched as a pattern; any other non-empty path must equal the
        // item's path exactly, so subfolders are not included.
        if (StringUtils.isNotEmpty(path)) {
            if (path.contains("*")) {
                and.append(path().matches(path));
            } else {
                and.append(path().equal(path));
            }
        }

        // Excluded keys take priority: when the set is non-empty, propertiesToMatch is never read.
        if (CollectionUtils.isNotNullOrEmpty(propKeysToNotMatch)) {
            for (String propKey : propKeysToNotMatch) {
                and.append(property().key().notMatches(propKey));
            }
        } else {
            for (Map.Entry<String, String> entry : propertiesToMatch.entrySet()) {
                // A value of "*" only requires the key to exist; for example {"build.name": "*"}
                // becomes a key-equals criterion with no value check.
                if ("*".equals(entry.getValue())) {
                    and.append(property().key().equal(entry.getKey()));
                } else {
                    // A value containing '*' is compared with matches and any other value with
                    // equals, so "1.*" matches "1.0" while "1.0" matches only itself.
                    and.append(
                            property().property(
                                    entry.getKey(),
                                    entry.getValue().contains("*") ? AqlComparatorEnum.matches : AqlComparatorEnum.equals,
                                    entry.getValue()
                            )
                    );
                }
            }
        }

        return and;
    }

    /**
     * Converts a full AQL row into a file info with timestamps, size, creator and modifier, and
     * checksums, for the property searches.
     */
    private static final Function<AqlItem, FileInfoImpl> toFileInfo = aqlItem -> {
        String path = aqlItem.getPath();
        RepoPath repoPath;
        // A path of "." marks an item located directly under the repository root
        if (StringUtils.equals(path, ".")) {
            repoPath = RepoPathFactory.create(aqlItem.getRepo(), aqlItem.getName());
        } else {
            // For example, repo "libs", path "org/lib" and name "a.jar" give the repo path
            // "org/lib/a.jar" in "libs".
            repoPath = RepoPathFactory.create(aqlItem.getRepo(), String.join("/", path, aqlItem.getName()));
        }
        FileInfoImpl fileInfo = new FileInfoImpl(repoPath, aqlItem.getNodeId());
        // The modified and created dates are read without a null check, while the updated date
        // below falls back when absent.
        fileInfo.setLastModified(aqlItem.getModified().getTime());
        fileInfo.setSize(aqlItem.getSize());
        fileInfo.setCreated(aqlItem.getCreated().getTime());
        // A missing updated date becomes new Date(0), so lastUpdated is 0 milliseconds.
        Date updated = Optional.ofNullable(aqlItem.getUpdated()).orElse(new Date(0));
        fileInfo.setLastUpdated(updated.getTime());
        fileInfo.setCreatedBy(aqlItem.getCreatedBy());
        fileInfo.setModifiedBy(aqlItem.getModifiedBy());
        Set<ChecksumInfo> checksums = Sets.newHashSet();
        // MD5 and SHA-1 entries are always added, each with its original and actual values from
        // the row.
        checksums.add(new ChecksumInfo(ChecksumType.md5, aqlItem.getOriginalMd5(), aqlItem.getActualMd5()));
        checksums.add(new ChecksumInfo(ChecksumType.sha1, aqlItem.getOriginalSha1(), aqlItem.getActualSha1()));
        // A SHA-256 entry is added only when the row carries a non-blank value.
        if (StringUtils.isNotBlank(aqlItem.getSha2())) {
            checksums.add(new ChecksumInfo(ChecksumType.sha256, "NO_ORIG", aqlItem.getSha2()));
        }
        fileInfo.setChecksums(checksums);
        return fileInfo;
    };

    private List<Artifact> executeQuery(AqlApiItem query) {
        log.debug("Executing artifact search query");
        AqlEagerResult<AqlItem> allBlobs = aqlService.executeQueryEager(query);
        log.debug("Artifacts search completed");
        return allBlobs.getResults()
                .stream()
                .map(AqlConverts.toMinimalFileInfo)
                .filter(info -> repositoryService.isRepoPathVisible(info.getRepoPath()))
                .map(ArtifactoryArtifact::new)
                .collect(Collectors.toList());
    }

    private List<Artifact> executeQueryFileInfo(AqlApiItem query) {
        log.debug("Executing artifact search query");
        AqlEagerResult<AqlItem> allBlobs = aqlService.executeQueryEager(query);
        log.debug("Artifacts search completed");
        return allBlobs.getResults()
                .stream()
                .map(toFileInfo)
                .filter(info -> repositoryService.isRepoPathVisible(info.getRepoPath()))
                .map(ArtifactoryArtifact::new)
                .collect(Collectors.toList());
    }

}
