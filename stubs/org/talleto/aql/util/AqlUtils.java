// Stand-in for the host server's query helpers: only the members this library calls.
package org.talleto.aql.util;

import java.util.ArrayList;
import java.util.List;

import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.repo.RepoPath;

public class AqlUtils {

    private AqlUtils() {
    }

    /**
     * Searchable paths covering every item directly in {@code folder} and in all its subfolders:
     * for folder "a/b" these are path "a/b" and path "a/b/*"; for the repo root, path "." and "*".
     */
    public static List<AqlSearchablePath> getSearchablePathForCurrentFolderAndSubfolders(RepoPath folder) {
        List<AqlSearchablePath> paths = new ArrayList<>();
        String repoKey = folder.getRepoKey();
        String path = folder.getPath();
        if (path != null) {
            path = path.replaceAll("^/+|/+$", "");
        }
        if (path == null || path.isEmpty()) {
            paths.add(new AqlSearchablePath(repoKey, ".", "*"));
            paths.add(new AqlSearchablePath(repoKey, "*", "*"));
        } else {
            paths.add(new AqlSearchablePath(repoKey, path, "*"));
            paths.add(new AqlSearchablePath(repoKey, path + "/*", "*"));
        }
        return paths;
    }

    /**
     * One OR clause with, per searchable path, an AND of repo, path and name criteria. Parts holding
     * a wildcard become "matches" criteria, the others "equal"; a lone "*" name adds no name criteria.
     */
    public static AqlBase.OrClause<AqlApiItem> getSearchClauseForPaths(List<AqlSearchablePath> paths) {
        AqlBase.OrClause<AqlApiItem> or = AqlBase.or();
        for (AqlSearchablePath searchable : paths) {
            AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
            and.append(AqlApiItem.repo().equal(searchable.getRepo()));
            and.append(criteria(AqlApiItem.path(), searchable.getPath()));
            if (!"*".equals(searchable.getFileName())) {
                and.append(criteria(AqlApiItem.name(), searchable.getFileName()));
            }
            or.append(and);
        }
        return or;
    }

    private static AqlBase.CriteriaClause<AqlApiItem> criteria(AqlBase.Field<AqlApiItem> field, String value) {
        if (value != null && (value.contains("*") || value.contains("?"))) {
            return field.matches(value);
        }
        return field.equal(value);
    }
}
