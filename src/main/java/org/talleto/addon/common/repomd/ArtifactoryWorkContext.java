/*
 * Holds per-job state for repomd work: a shared string-keyed map, a context path, a temp directory
 * taken from the application home at construction, and the repo being processed. The map is seeded
 * with the stack that the authentication helper pushes and pops, so setSystem and unsetSystem
 * should be called in pairs on the same instance.
 */
package org.talleto.addon.common.repomd;

import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.Map;

import org.talleto.common.home.ArtifactoryHome;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.WorkContext;

/**
 * {@link WorkContext} implementation that also keeps the current running repo
 *
 */
public class ArtifactoryWorkContext implements WorkContext {

    private final Map<String, Object> contextMap = Maps.newHashMap();
    private final String contextPath;
    protected final Path tempDir;

    private Repo repo;

    public ArtifactoryWorkContext() {
        this("");
    }

    public ArtifactoryWorkContext(String contextPath) {
        this.contextPath = contextPath;
        this.tempDir = ArtifactoryHome.get().getTempWorkDir().toPath();
        // WorkContextAuthenticationHelper casts this entry to a LinkedList.
        this.contextMap.put(WorkContextAuthenticationHelper.AUTH_KEY, new LinkedList<>());
    }

    public String getContextPath() {
        return contextPath;
    }

    /**
     * Fails fast until setRepo has been called, instead of returning null.
     */
    public Repo getRepo() {
        if (repo == null) {
            throw new NullPointerException("repo is null");
        }
        return repo;
    }

    /**
     * Package-private, so only code in this package assigns the repo.
     */
    void setRepo(Repo repo) {
        this.repo = repo;
    }

    @Override
    public Map<String, Object> getContextMap() {
        return contextMap;
    }

    public Path getTempDirectory() {
        return tempDir;
    }

    public void setSystem(){
        WorkContextAuthenticationHelper.setSystem(this);
    }

    public void unsetSystem(){
        WorkContextAuthenticationHelper.unsetSystem(this);
    }
}
