/*
 * Work-queue item holding what initializing a Git repository needs: the repository key, the local
 * and remote Git URLs, and credentials. Equality and the unique key both rest on repoKey alone, so
 * two items for one repository count as the same work, whatever their URLs or credentials.
 */
package org.talleto.addon.git.repo;

import jakarta.annotation.Nonnull;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talleto.workqueue.WorkItem;

@Getter
@EqualsAndHashCode(of = "repoKey", callSuper = false)
public class GitInitRepoWorkItem extends WorkItem {

    private final String repoKey;
    private final String artifactoryGitUrl;
    private final String remoteGitUrl;
    private final String username;
    private final String password;

    /**
     * Names the constructor arguments so that libraries reading this annotation, such as Jackson,
     * can map properties onto them.
     */
    @ConstructorProperties({"repoKey", "artifactoryGitUrl", "remoteGitUrl", "username", "password"})
    public GitInitRepoWorkItem(String repoKey, String artifactoryGitUrl, String remoteGitUrl,
            String username, String password) {
        this.repoKey = repoKey;
        this.artifactoryGitUrl = artifactoryGitUrl;
        this.remoteGitUrl = remoteGitUrl;
        this.username = username;
        this.password = password;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoKey;
    }
}
