// Stand-in for the host server's repository service: local, remote (with "<key>-cache") and virtual
// repositories whose files and folders live in memory.
package org.talleto.repo.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.security.InMemorySecurityService;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.RequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResourceReason;
import org.talleto.sapi.fs.VfsFile;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Setup API for tests and the example: {@link #createLocal}, {@link #createRemote}, {@link #createVirtual}.
 * Reads, writes and deletes check the current user's permissions in {@link InMemorySecurityService}.
 */
@Component
public class InMemoryRepositoryService implements InternalRepositoryService {

    private static final CloseableHttpClient HTTP = HttpClients.createDefault();
    private final Map<String, Repo> repos = new ConcurrentHashMap<>();
    /** Files and folders (never the repository roots), by path. */
    final Map<RepoPath, Node> nodes = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    @Autowired @Lazy
    private InMemorySecurityService security;

    /** Creates a local repository. */
    public Local createLocal(String key, RepoType packageType) {
        return put(new Local(config(new RealRepoConfig(), key, packageType), null));
    }

    /** Creates a remote repository reading from {@code url}, with its cache repository "<key>-cache". */
    public Remote createRemote(String key, String url, RepoType packageType) {
        Remote remote = put(new Remote(config(new RealRepoConfig(), key, packageType), url));
        put(remote.cache);
        return remote;
    }

    /** Creates a virtual repository over the given repositories, in resolution order. */
    public Virtual createVirtual(String key, RepoType packageType, String... memberKeys) {
        return put(new Virtual(config(new RepoConfig(), key, packageType), List.of(memberKeys)));
    }

    private <R extends Repo> R put(R repo) {
        repos.put(repo.getKey(), repo);
        return repo;
    }

    private static <C extends RepoConfig> C config(C config, String key, RepoType type) {
        config.setKey(key);
        config.setPackageType(type);
        return config;
    }

    /** The node at the path, or null. */
    public Node node(RepoPath repoPath) {
        return nodes.get(repoPath);
    }

    /** All files and folders, ordered by repository and path. */
    public List<Node> allNodes() {
        return nodes.values().stream().sorted(Comparator.comparing(n -> n.repoPath.toPath())).toList();
    }

    private <R> R repo(String key, Class<R> type) {
        Repo repo = key == null ? null : repos.get(key);
        return type.isInstance(repo) ? type.cast(repo) : null;
    }

    private Object config(String key) {
        Repo repo = repos.get(key);
        return repo instanceof Virtual v ? v.config : repo instanceof Real r ? r.getRepoConfig() : null;
    }

    @Override
    public RepoConfig repoConfigByKey(String repoKey) {
        return (RepoConfig) config(repoKey);
    }

    @Override
    public RepoConfig getRepositoryConfigByKey(String repoKey) {
        return repoConfigByKey(repoKey);
    }

    @Override
    public RealRepoConfig remoteRepoConfigByKey(String repoKey) {
        Remote remote = repo(repoKey, Remote.class);
        return remote == null ? null : remote.getRepoConfig();
    }

    @Override
    public LocalRepo<?, ?> localRepositoryByKey(String repoKey) {
        Local local = repo(repoKey, Local.class);
        return local == null || local.remote != null ? null : local;
    }

    @Override
    public LocalRepo<?, ?> localFederatedOrCachedRepositoryByKey(String repoKey) {
        return repo(repoKey, Local.class);
    }

    @Override
    public List<LocalRepo<?, ?>> getLocalAndCachedRepositories() {
        return repos.values().stream().filter(r -> r instanceof Local).map(r -> (Local) r)
                .collect(Collectors.toList());
    }

    @Override
    public RemoteRepo<?> remoteRepositoryByKey(String repoKey) {
        return repo(repoKey, Remote.class);
    }

    @Override
    public VirtualRepo virtualRepositoryByKey(String repoKey) {
        return repo(repoKey, Virtual.class);
    }

    @Override
    public LocalRepo<?, ?> getLocalRepository(RepoPath repoPath) {
        return localFederatedOrCachedRepositoryByKey(repoPath.getRepoKey());
    }

    @Override
    public ResourceStreamHandle getResourceStreamHandle(RequestContext requestContext, RealRepo<?, ?> repo,
            RepoResource resource) throws IOException, RepoRejectException {
        // Only resources built by this stub work here: any other RepoResource fails this cast with
        // a ClassCastException. The request context and repository arguments are ignored, and the
        // path alone selects the file.
        RepoPath path = ((Resource) resource).repoPath;
        if (!security.canRead(path)) {
            throw new RepoRejectException("Read permission denied for " + path);
        }
        Node node = nodes.get(path);
        if (node == null || node.folder) {
            throw new IOException("No file at " + path);
        }
        return () -> new ByteArrayInputStream(node.content);
    }

    @Override
    public boolean exists(RepoPath repoPath) {
        Virtual virtual = repo(repoPath.getRepoKey(), Virtual.class);
        if (virtual != null) {
            return virtual.members().anyMatch(r -> exists(RepoPathFactory.create(r.getKey(), repoPath.getPath())));
        }
        return repoPath.isRoot() ? repos.containsKey(repoPath.getRepoKey()) : nodes.containsKey(repoPath);
    }

    @Override
    public boolean isRepoPathVisible(RepoPath repoPath) {
        return security.canRead(repoPath);
    }

    @Override
    public boolean isRepoPathAccepted(RepoPath repoPath) {
        Local local = repo(repoPath.getRepoKey(), Local.class);
        return local != null && !local.assertValidPath(repoPath, false).isError();
    }

    /** The file or folder info, or null when nothing is at the path. */
    @Override
    public ItemInfo getItemInfo(RepoPath repoPath) {
        Node node = nodes.get(repoPath);
        return node == null ? null : node.info();
    }

    @Override
    public List<ItemInfo> getChildren(RepoPath repoPath) {
        return allNodes().stream().filter(n -> repoPath.equals(n.repoPath.getParent()))
                .filter(n -> security.canRead(n.repoPath)).map(Node::info).collect(Collectors.toList());
    }

    @Override
    public void saveFileInternal(RepoPath repoPath, InputStream in) throws IOException, RepoRejectException {
        saveFileInternal(repoPath, in, -1);
    }

    @Override
    public void saveFileInternal(RepoPath repoPath, InputStream in, long contentLength)
            throws IOException, RepoRejectException {
        assertDeployable(repoPath);
        // The contentLength argument is ignored in this stub. The whole stream is read into
        // memory, and no original checksums are passed, so each original checksum equals the one
        // computed from the bytes.
        writeFile(repoPath, in.readAllBytes(), Map.of(), null);
    }

    /** Refuses a path outside a local repository, an invalid one, or one the caller may not deploy to. */
    public void assertDeployable(RepoPath repoPath) throws RepoRejectException {
        Local local = repo(repoPath.getRepoKey(), Local.class);
        if (local == null) {
            throw new RepoRejectException("No local repository " + repoPath.getRepoKey());
        }
        BasicStatusHolder valid = local.assertValidPath(repoPath, false);
        if (valid.isError()) {
            throw new RepoRejectException(valid.getStatusMsg());
        }
        if (!security.canDeploy(repoPath)) {
            throw new RepoRejectException("Deploy permission denied for " + repoPath);
        }
    }

    /** Stores the file (creating its folders), keeping the properties of a file it replaces. */
    public Node writeFile(RepoPath repoPath, byte[] content, Map<ChecksumType, String> originals,
            Properties properties) {
        mkdirs(repoPath.getParent());
        Node node = nodes.computeIfAbsent(repoPath, p -> newNode(p, false));
        node.content = content;
        node.modified = System.currentTimeMillis();
        node.modifiedBy = security.currentUsername();
        for (ChecksumType type : ChecksumType.values()) {
            node.checksums.put(type, digest(type, content));
            node.originals.put(type, originals.getOrDefault(type, node.checksums.get(type)));
        }
        if (properties != null) {
            properties.asMap().forEach((k, v) -> node.properties.putAll(k, v));
        }
        return node;
    }

    private void mkdirs(RepoPath folder) {
        for (RepoPath p = folder; p != null && !p.isRoot(); p = p.getParent()) {
            nodes.computeIfAbsent(RepoPathFactory.create(p.getRepoKey(), p.getPath()), f -> newNode(f, true));
        }
    }

    private Node newNode(RepoPath path, boolean folder) {
        Node node = new Node(path, folder, ids.incrementAndGet());
        node.created = node.modified = System.currentTimeMillis();
        node.createdBy = node.modifiedBy = security.currentUsername();
        return node;
    }

    @SneakyThrows
    public static String digest(ChecksumType type, byte[] content) {
        return HexFormat.of().formatHex(MessageDigest.getInstance(type.alg()).digest(content));
    }

    private List<Node> subtree(RepoPath root) {
        String prefix = root.getPath() + "/";
        return allNodes().stream().filter(n -> n.repoPath.equals(root) || (n.repoPath.getRepoKey()
                .equals(root.getRepoKey()) && (root.isRoot() || n.repoPath.getPath().startsWith(prefix)))).toList();
    }

    @Override
    public BasicStatusHolder undeploy(RepoPath repoPath, boolean calcMetadata) {
        return undeploy(repoPath, calcMetadata, false);
    }

    /** On a virtual repository, deletes the path from the first member holding it. */
    @Override
    public BasicStatusHolder undeploy(RepoPath repoPath, boolean calcMetadata, boolean pruneEmptyFolders) {
        // The calcMetadata flag is ignored in this stub, and only the stored nodes are removed. On
        // a virtual repository where no member holds the path, the lookup falls back to the
        // virtual path itself, which then gives the 404.
        BasicStatusHolder status = new BasicStatusHolder();
        Virtual virtual = repo(repoPath.getRepoKey(), Virtual.class);
        RepoPath target = virtual == null ? repoPath : virtual.members()
                .map(r -> RepoPathFactory.create(r.getKey(), repoPath.getPath())).filter(nodes::containsKey)
                .findFirst().orElse(repoPath);
        if (!nodes.containsKey(target)) {
            status.error("Could not find " + repoPath, 404, null);
        } else if (!security.canDelete(target)) {
            status.error("Delete permission denied for " + repoPath, 403, null);
        } else {
            subtree(target).forEach(n -> nodes.remove(n.repoPath));
            for (RepoPath p = target.getParent(); pruneEmptyFolders && p != null && !p.isRoot()
                    && subtree(p).size() == 1; p = p.getParent()) {
                nodes.remove(p);
            }
        }
        return status;
    }

    @Override
    public MoveMultiStatusHolder copy(RepoPath from, RepoPath to) {
        return transfer(List.of(from), to, false, false, false);
    }

    @Override
    public MoveMultiStatusHolder copyMultiTx(RepoPath from, RepoPath to, boolean dryRun, boolean suppressLayouts,
            boolean failFast) {
        // The suppressLayouts and failFast flags are ignored in this stub. Each source is still
        // tried, and each failure is recorded in the returned holder.
        return transfer(List.of(from), to, false, false, dryRun);
    }

    @Override
    public MoveMultiStatusHolder move(RepoPath from, RepoPath to, boolean dryRun, boolean suppressLayouts,
            boolean failFast) {
        return transfer(List.of(from), to, false, true, dryRun);
    }

    /** Moves each path into the target folder, under its own name. */
    @Override
    public MoveMultiStatusHolder move(Set<RepoPath> paths, RepoPath targetFolder, Properties properties,
            boolean dryRun, boolean failFast) {
        // The properties and failFast arguments are ignored in this stub. Moved items keep only
        // the properties they already had.
        return transfer(paths, targetFolder, true, true, dryRun);
    }

    @Override
    public MoveMultiStatusHolder moveMultiTx(RepoPath from, RepoPath to, boolean dryRun, boolean suppressLayouts,
            boolean failFast) {
        return move(from, to, dryRun, suppressLayouts, failFast);
    }

    private MoveMultiStatusHolder transfer(Iterable<RepoPath> sources, RepoPath to, boolean intoFolder,
            boolean move, boolean dryRun) {
        MoveMultiStatusHolder status = new MoveMultiStatusHolder();
        for (RepoPath from : sources) {
            RepoPath target = intoFolder ? RepoPathFactory.create(to.getRepoKey(), to.getPath() + "/" + from.getName())
                    : to;
            if (!nodes.containsKey(from)) {
                status.error("Could not find " + from, 404, null);
            } else if (repo(to.getRepoKey(), Local.class) == null) {
                status.error("Target " + to.getRepoKey() + " is not a local repository", 400, null);
            } else if (!security.canRead(from) || !security.canDeploy(target) || (move && !security.canDelete(from))) {
                status.error("Permission denied to " + (move ? "move " : "copy ") + from + " to " + target, 403, null);
            } else if (!dryRun) {
                for (Node n : subtree(from)) {
                    RepoPath dest = RepoPathFactory.create(target.getRepoKey(),
                            target.getPath() + n.repoPath.getPath().substring(from.getPath().length()));
                    Node copy = n.folder ? nodes.computeIfAbsent(dest, d -> newNode(d, true))
                            : writeFile(dest, n.content, n.originals, null);
                    n.properties.asMap().forEach(copy.properties::putAll);
                    if (move) {
                        nodes.remove(n.repoPath);
                    }
                }
                mkdirs(target.getParent());
                status.status((move ? "Moved " : "Copied ") + from + " to " + target, null);
            }
        }
        return status;
    }

    /** A file or folder. */
    @Getter
    @RequiredArgsConstructor
    public static class Node {
        private final RepoPath repoPath;
        private final boolean folder;
        private final long id;
        private byte[] content;
        private long created;
        private long modified;
        private String createdBy;
        private String modifiedBy;
        private final Map<ChecksumType, String> checksums = new EnumMap<>(ChecksumType.class);
        private final Map<ChecksumType, String> originals = new EnumMap<>(ChecksumType.class);
        private final Properties properties = new PropertiesImpl();

        public ItemInfo info() {
            return folder ? new FolderInfo(repoPath, modified) : fileInfo();
        }

        public FileInfoImpl fileInfo() {
            FileInfoImpl info = new FileInfoImpl(repoPath, id);
            info.setSize(content == null ? 0 : content.length);
            info.setCreated(created);
            info.setLastModified(modified);
            info.setLastUpdated(modified);
            info.setCreatedBy(createdBy);
            info.setModifiedBy(modifiedBy);
            info.setChecksums(checksums.keySet().stream()
                    .map(t -> new ChecksumInfo(t, originals.get(t), checksums.get(t))).collect(Collectors.toSet()));
            return info;
        }
    }

    record FolderInfo(RepoPath getRepoPath, long getLastModified) implements ItemInfo {
        public String getRepoKey() {
            return getRepoPath.getRepoKey();
        }

        public String getName() {
            return getRepoPath.getName();
        }

        public boolean isFolder() {
            return true;
        }
    }

    /** A resolved resource; when not found, {@code statusCode} tells why. */
    public record Resource(RepoPath repoPath, boolean isFound, long getSize, int getStatusCode)
            implements RepoResource, UnfoundRepoResourceReason {
    }

    /** Common part of local and remote repositories. */
    @Getter
    @Setter
    @RequiredArgsConstructor
    public abstract class Real {
        private final RealRepoConfig repoConfig;
        private boolean blackedOut;
        private boolean priorityResolution;

        public String getKey() {
            return repoConfig.getKey();
        }

        public RepoDescriptor getDescriptor() {
            return new RepoDescriptor(getKey(), repoConfig.getPackageType());
        }
    }

    /** A local repository, or the cache of {@link #remote}. */
    public class Local extends Real implements LocalRepo<RepoDescriptor, RealRepoConfig> {
        private final Remote remote;

        Local(RealRepoConfig config, Remote remote) {
            super(config);
            this.remote = remote;
        }

        @Override
        public boolean isLocal() {
            return remote == null;
        }

        @Override
        public RepoResource getInfo(RequestContext context) {
            RepoPath path = RepoPathFactory.create(getKey(), context.getRequest().getRepoPath().getPath());
            Node node = nodes.get(path);
            return node == null || node.folder ? new Resource(path, false, 0, 404)
                    : new Resource(node.repoPath, true, node.content.length, 200);
        }

        /** Blacked-out repositories and "."/".." or blank path elements are invalid. */
        @Override
        public BasicStatusHolder assertValidPath(RepoPath repoPath, boolean isFolder) {
            BasicStatusHolder status = new BasicStatusHolder();
            if (isBlackedOut()) {
                status.error("Repository " + getKey() + " is blacked out", 403, null);
            }
            String path = repoPath.getPath();
            if (path.isEmpty() || Stream.of(path.split("/")).anyMatch(e -> e.isBlank() || e.matches("\\.\\.?"))) {
                status.error("Invalid path '" + path + "'", 400, null);
            }
            return status;
        }

        /** The file at the path, or null (also for folders). */
        @Override
        public VfsFile<?> getImmutableFile(RepoPath repoPath) {
            Node node = nodes.get(RepoPathFactory.create(getKey(), repoPath.getPath()));
            return node == null || node.folder ? null : new VfsFile<Object>() {
                public FileInfoImpl getInfo() {
                    return node.fileInfo();
                }

                public InputStream getStream() {
                    return new ByteArrayInputStream(node.content);
                }
            };
        }
    }

    /** A remote repository: content is fetched from its URL and stored in its cache repository. */
    @Getter
    @Setter
    public class Remote extends Real implements HttpRepo {
        private String url;
        private boolean offline;
        private boolean storeArtifactsLocally = true;
        private final Local cache;

        Remote(RealRepoConfig config, String url) {
            super(config);
            this.url = url;
            this.cache = new Local(config(new RealRepoConfig(), config.getKey() + "-cache", config.getPackageType()), this);
        }

        @Override
        public boolean isLocal() {
            return false;
        }

        /**
         * GETs url/path (or the request's alternative download URL) and caches a 200 body; other
         * statuses give a not-found resource with that status. Offline, only the cache answers.
         */
        @Override
        public RepoResource getInfo(RequestContext context) {
            RepoPath path = RepoPathFactory.create(cache.getKey(), context.getRequest().getRepoPath().getPath());
            if (offline) {
                return cache.getInfo(context);
            }
            String alternative = context.getRequest()
                    .getParameter(InternalArtifactoryRequest.PARAM_ALTERNATIVE_REMOTE_DOWNLOAD_URL);
            try (CloseableHttpResponse response = executeMethod(
                    new HttpGet(alternative != null ? alternative : url.replaceAll("/$", "") + "/" + path.getPath()))) {
                int code = response.getStatusLine().getStatusCode();
                if (code != 200) {
                    return new Resource(path, false, 0, code);
                }
                byte[] body = EntityUtils.toByteArray(response.getEntity());
                writeFile(path, body, Map.of(), null);
                return new Resource(path, true, body.length, 200);
            } catch (IOException e) {
                return new Resource(path, false, 0, 404);
            }
        }

        @Override
        public CloseableHttpResponse executeMethod(HttpRequestBase method) throws IOException {
            return HTTP.execute(method);
        }
    }

    /** A virtual repository; real repositories with priority resolution come first. */
    @RequiredArgsConstructor
    public class Virtual implements VirtualRepo {
        private final RepoConfig config;
        private final List<String> memberKeys;

        @Override
        public String getKey() {
            return config.getKey();
        }

        @Override
        public RepoDescriptor getDescriptor() {
            return new RepoDescriptor(getKey(), config.getPackageType());
        }

        /** The resolved real repositories, nested virtuals flattened. */
        public Stream<Real> members() {
            List<Real> all = new ArrayList<>();
            for (String key : memberKeys) {
                Repo repo = repos.get(key);
                if (repo instanceof Virtual v) {
                    v.members().forEach(all::add);
                } else if (repo instanceof Real r) {
                    all.add(r);
                }
            }
            return all.stream().distinct().sorted(Comparator.comparing(r -> !r.isPriorityResolution()));
        }

        @Override
        public Set<LocalRepo<?, ?>> getResolvedLocalAndFederatedRepos() {
            return members().filter(r -> r instanceof Local).map(r -> (Local) r)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        @Override
        public Set<RemoteRepo<?>> getResolvedRemoteRepos() {
            return members().filter(r -> r instanceof Remote).map(r -> (Remote) r)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }
}
