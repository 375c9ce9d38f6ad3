// Stand-in for the host server's properties service: the properties held by the in-memory files and folders.
package org.talleto.api.properties;

import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InMemoryRepositoryService;

/** Changes on a path where nothing exists are refused (false). */
@Component
@RequiredArgsConstructor
public class InMemoryPropertiesService implements PropertiesService {

    private final InMemoryRepositoryService repositories;

    private Properties live(RepoPath repoPath) {
        InMemoryRepositoryService.Node node = repositories.node(repoPath);
        return node == null ? null : node.getProperties();
    }

    /** A copy of the item's properties. */
    @Override
    public Properties getProperties(RepoPath repoPath) {
        Properties copy = new PropertiesImpl();
        Properties live = live(repoPath);
        if (live != null) {
            live.asMap().forEach(copy::putAll);
        }
        return copy;
    }

    @Override
    public Properties getProperties(ItemInfo itemInfo) {
        return getProperties(itemInfo.getRepoPath());
    }

    @Override
    public boolean setProperties(RepoPath repoPath, Properties properties, boolean isInternalProperties) {
        Properties live = live(repoPath);
        if (live == null) {
            return false;
        }
        live.asMap().keySet().stream().toList().forEach(live::removeAll);
        properties.asMap().forEach(live::putAll);
        return true;
    }

    @Override
    public boolean addProperties(RepoPath repoPath, String key, Set<String> values, boolean isInternalProperties) {
        Properties live = live(repoPath);
        return live != null && live.putAll(key, values);
    }

    @Override
    public boolean removePropertyValues(RepoPath repoPath, String key, Set<String> values,
            boolean isInternalProperties) {
        Properties live = live(repoPath);
        return live != null && live.get(key).removeAll(values);
    }

    @Override
    public boolean deleteProperty(RepoPath repoPath, String key) {
        Properties live = live(repoPath);
        return live != null && !live.removeAll(key).isEmpty();
    }

    @Override
    public boolean removeProperties(RepoPath repoPath) {
        return setProperties(repoPath, new PropertiesImpl(), true);
    }
}
