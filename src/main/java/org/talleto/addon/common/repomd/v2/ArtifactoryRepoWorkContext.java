/*
 * Per-repository work context carrying a repo key, a context path, a mutable map of named
 * parameters and the host's temp work directory. Running code as system delegates to the
 * SecurityService bean, while setSystem and unsetSystem delegate to
 * RepoWorkContextAuthenticationHelper.
 */
package org.talleto.addon.common.repomd.v2;

import com.google.common.collect.Maps;

import jakarta.annotation.Nonnull;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.common.home.ArtifactoryHome;
import org.jalrenor.repomd.v2.RepoWorkContext;

public class ArtifactoryRepoWorkContext implements RepoWorkContext {

    private final String repoKey;
    private final String contextPath;
    /**
     * put replaces an existing value for the same key. getParam returns null both for absent keys
     * and for keys mapped to null, and containsParam tells these apart.
     */
    private final Map<String, Object> contextMap = Maps.newHashMap();

    protected final Path tempDir;

    public ArtifactoryRepoWorkContext(String repoKey) {
        // The context path defaults to the empty string.
        this(repoKey, "");
    }

    public ArtifactoryRepoWorkContext(String repoKey, String contextPath) {
        this.repoKey = repoKey;
        this.contextPath = contextPath;

        // Resolved once at construction, so later changes to the home temp dir are not seen by
        // this instance.
        this.tempDir = ArtifactoryHome.get().getTempWorkDir().toPath();
    }

    @Override
    public String getRepoKey() {
        return repoKey;
    }

    public String getContextPath() {
        return contextPath;
    }

    @Override
    public void addParam(String key, Object value) {
        contextMap.put(key, value);
    }

    public boolean containsParam(String key) {
        return contextMap.containsKey(key);
    }

    @Override
    public Object getParam(String key) {
        return contextMap.get(key);
    }

    public Path getTempDirectory() {
        return this.tempDir;
    }

    @Override
    public void doAsSystem(@Nonnull Runnable runnable) {
        // The SecurityService bean is looked up on every call rather than cached.
        ContextHelper.get().beanForType(SecurityService.class).doAsSystem(runnable);
    }

    @Override
    public <T> T callAsSystem(@Nonnull Callable<T> callable) throws Exception {
        return ContextHelper.get().beanForType(SecurityService.class).callAsSystem(callable);
    }

    @Override
    public void setSystem() {
        RepoWorkContextAuthenticationHelper.setSystem(this);
    }

    @Override
    public void unsetSystem() {
        RepoWorkContextAuthenticationHelper.unsetSystem(this);
    }

    @Override
    public RepoWorkContext copyWithRepoKey(String repoKey) {
        // The copy keeps the context path and gets a fresh map holding the same entries, so later
        // addParam calls on either context do not affect the other.
        RepoWorkContext copy = new ArtifactoryRepoWorkContext(repoKey, getContextPath());
        // Values are copied by reference.
        for (Map.Entry<String, Object> contextMapEntry : this.contextMap.entrySet()) {
            copy.addParam(contextMapEntry.getKey(), contextMapEntry.getValue());
        }
        return copy;
    }
}
