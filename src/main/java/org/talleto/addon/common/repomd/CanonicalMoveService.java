package org.talleto.addon.common.repomd;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.aql.AqlConverts;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.util.AqlSearchablePath;
import org.talleto.aql.util.AqlUtils;
import org.talleto.repo.RepoPath;
import org.talleto.resource.RepoResourceInfo;
import org.jalrenor.common.StreamSupportUtils;
import org.jalrenor.repomd.WorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Move service that coordinates the canonical move behavior.
 * A source path ending with '/*' moves all the files under that folder to the target.
 *
 */
public abstract class CanonicalMoveService<C extends WorkContext> extends ArtifactoryService<C> {

    private static final Logger log = LoggerFactory.getLogger(CanonicalMoveService.class);

    public CanonicalMoveService(C context, String repoKey) {
        super(context, repoKey);
    }

    @Override
    public boolean move(String from, String to) {
        if (from.endsWith("/*")) {
            return moveContents(from.replace("/*", ""), to);
        }
        long moveStart = System.currentTimeMillis();
        MoveMultiStatusHolder status = repoService.move(repoPath(from), repoPath(to), false, true, true);
        boolean moveOk = !status.isError() && !status.hasWarnings();
        logTime(from, to, moveStart, moveOk);
        return moveOk;
    }

    private boolean moveContents(String from, String to) {
        RepoPath source = repoPath(from);
        RepoPath target = repoPath(to);
        log.debug("Attempting search for all artifacts under path '{}' before moving them to location '{}'", from, to);
        AqlBase.AndClause<AqlApiItem> rootFilterClause = AqlBase.and();
        // Path patterns for the folder and all its subfolders are combined with OR, and that group
        // is ANDed with a file-type filter so that folders themselves are not moved.
        List<AqlSearchablePath> allFilesUnderSource = AqlUtils.getSearchablePathForCurrentFolderAndSubfolders(source);
        AqlBase.OrClause<AqlApiItem> artifactsPathOrClause = AqlUtils.getSearchClauseForPaths(allFilesUnderSource);
        rootFilterClause.append(artifactsPathOrClause);
        rootFilterClause.append(AqlApiItem.type().equal("file"));
        AqlApiItem query = AqlApiItem.create().filter(rootFilterClause);
        long startSearch = System.currentTimeMillis();
        // The query runs eagerly, so all results are loaded before the move starts; collecting
        // into a set drops duplicate paths.
        Set<RepoPath> pathsToMove = StreamSupportUtils.stream(aqlService.executeQueryEager(query).getResults())
                .map(AqlConverts.toFileInfo)
                .map(RepoResourceInfo::getRepoPath)
                .collect(Collectors.toSet());
        log.debug("Found artifacts in {}ms under {} : {}", (System.currentTimeMillis() - startSearch), from, pathsToMove);
        long moveStart = System.currentTimeMillis();
        // All files found go to the one target path in a single call.
        MoveMultiStatusHolder status = repoService.move(pathsToMove, target, null, false, true);
        boolean moveOk = !status.isError() && !status.hasWarnings();
        logTime(from, to, moveStart, moveOk);
        return moveOk;
    }

    private void logTime(String from, String to, long moveStart, boolean moveOk) {
        if (log.isDebugEnabled()) {
            // String.format fills only %s, with either nothing or 'with errors ', and leaves the
            // {} placeholders for the logger; the isDebugEnabled check skips this formatting when
            // debug logging is off.
            log.debug(String.format("Move from '{}' to '{}' finished %s. took {}ms", moveOk ? "" : "with errors "),
                    from, to, (System.currentTimeMillis() - moveStart));
        }
    }

}
