// Stand-in for the host server's node searcher: searches the in-memory repository files.
package org.talleto.storage.db.search;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;
import org.talleto.fs.FileInfo;
import org.talleto.repo.service.InMemoryRepositoryService;

@Component
@RequiredArgsConstructor
public class InMemoryNodeSearcher implements NodeSearcher {

    private final InMemoryRepositoryService repositories;

    @Override
    public Set<FileInfo> findFilesUnderPath(String repoKey, String path) {
        String prefix = path.isEmpty() ? "" : path.replaceAll("/$", "") + "/";
        return repositories.allNodes().stream()
                .filter(n -> !n.isFolder() && n.getRepoPath().getRepoKey().equals(repoKey)
                        && n.getRepoPath().getPath().startsWith(prefix))
                .map(InMemoryRepositoryService.Node::fileInfo).collect(Collectors.toSet());
    }
}
