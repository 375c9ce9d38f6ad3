// Stand-in for the host server's properties service: only the members this library calls.
package org.talleto.api.properties;

import java.util.Set;

import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

public interface PropertiesService {

    /** The item's properties (empty, never null, if it has none). */
    Properties getProperties(RepoPath repoPath);

    Properties getProperties(ItemInfo itemInfo);

    /** Replaces all the item's properties with {@code properties}. */
    boolean setProperties(RepoPath repoPath, Properties properties, boolean isInternalProperties);

    /** Adds values to the key, keeping its existing values. */
    boolean addProperties(RepoPath repoPath, String key, Set<String> values, boolean isInternalProperties);

    /** Removes the given values of the key. */
    boolean removePropertyValues(RepoPath repoPath, String key, Set<String> values, boolean isInternalProperties);

    /** Removes the key with all its values. */
    boolean deleteProperty(RepoPath repoPath, String key);

    /** Removes all the item's properties. */
    boolean removeProperties(RepoPath repoPath);
}
