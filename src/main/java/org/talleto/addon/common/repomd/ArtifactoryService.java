package org.talleto.addon.common.repomd;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.onboarding.OnBoardingAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.api.request.UploadService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlConverts;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.common.StatusHolder;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.MutablePropertiesInfo;
import org.talleto.md.Properties;
import org.talleto.metadata.service.indexer.MetadataServiceIndexHandler;
import org.talleto.metrics.framework.adoption.FeatureAdoptionService;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.service.deploy.ArtifactoryDeployRequest;
import org.talleto.repo.service.deploy.ArtifactoryDeployRequestBuilder;
import org.talleto.request.NullRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.exception.RestException;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.storage.db.search.NodeSearcher;
import org.talleto.traffic.context.TrafficContextThreadLocal;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DirectoryItem;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.PackageType;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.util.PathUtils;
import org.jalrenor.repomd.v2.ArtifactSearcher;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base service for the Layouts. It provides basic methods to interact with the underlying Artifactory
 * core. Layout indexers can extend this service with a layout specific class to provide a more specific API to work
 * with.
 */
public class ArtifactoryService<C extends WorkContext> implements Repo<C> {

    private static final Logger log = LoggerFactory.getLogger(ArtifactoryService.class);

    /**
     * Used to determine which repo we are working on inside of Artifactory
     */
    protected final String repoKey;

    /**
     * The {@link WorkContext} implementation instance that was used to create this repo service.
     */
    protected final C context;

    /**
     * AQL service for queries
     */
    protected final AqlService aqlService;

    protected final NodeSearcher nodeSearcher;

    protected final ArtifactSearcher artifactSearcher;

    /**
     * Reference to the Artifactory repo service
     */
    protected InternalRepositoryService repoService;

    protected PropertiesService propertiesService;

    protected AuthorizationService authorizationService;

    protected DownloadService downloadService;

    private final UploadService uploadService;

    protected FeatureAdoptionService featureAdoptionService;

    protected MetadataServiceIndexHandler metadataServiceIndexHandler;

    protected AddonsManager addonsManager;

    public ArtifactoryService(C context, String repoKey) {
        this.repoKey = repoKey;
        this.context = context;
        //Inject the repo to the context
        if (context instanceof ArtifactoryWorkContext) {
            ((ArtifactoryWorkContext) context).setRepo(this);
        }

        //Initialize services
        this.repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        this.propertiesService = ContextHelper.get().beanForType(PropertiesService.class);
        this.aqlService = ContextHelper.get().beanForType(AqlService.class);
        this.authorizationService = ContextHelper.get().getAuthorizationService();
        this.downloadService = ContextHelper.get().beanForType(DownloadService.class);
        this.uploadService = ContextHelper.get().beanForType(UploadService.class);
        this.nodeSearcher = ContextHelper.get().beanForType(NodeSearcher.class);
        this.featureAdoptionService = ContextHelper.get().beanForType(FeatureAdoptionService.class);
        this.metadataServiceIndexHandler = ContextHelper.get().beanForType(MetadataServiceIndexHandler.class);
        this.artifactSearcher = ContextHelper.get().beanForType(ArtifactSearcher.class);
        this.addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
    }

    @Override
    public String getId() {
        return repoKey;
    }

    @Override
    public C getWorkContext() {
        return context;
    }

    @Override
    public Artifact artifact(String relPath) {
        // Returns null when the repo or the file cannot be found.
        VfsFile vfsFile = getVfsFile(relPath);
        if (vfsFile != null) {
            return new ArtifactoryArtifact(vfsFile.getInfo());
        }
        return null;
    }

    @Override
    public Optional<InputStream> artifactStream(String artifactPath) {
        // Sets the traffic log context before the file is looked up.
        TrafficContextThreadLocal.setTrafficLogV3Context(repoKey, artifactPath);
        VfsFile<?> vfsFile = getVfsFile(artifactPath);
        if (vfsFile != null) {
            return Optional.of(vfsFile.getStream());
        }

        return Optional.empty();
    }

    @Override
    public Iterable<Artifact> findArtifacts(Map<String, String> properties) {
        List<FileInfoImpl> rows = findFilesInfoByProperty(properties);
        return rows.stream()
                .map(ArtifactoryArtifact::new)
                .collect(Collectors.toList());
    }

    /**
     * @param properties the values that you want to find, an OR condition will be used to find files that have any
     *                   of the properties in the properties Map
     * @return a list of artifacts that match the properties map
     */
    @Override
    public Iterable<Artifact> findArtifactsByAnyProperty(Map<String, String> properties) {
        List<FileInfoImpl> rows = findFilesInfoByAnyProperty(properties);
        return rows.stream()
                .map(ArtifactoryArtifact::new)
                .collect(Collectors.toList());
    }


    @Override
    public void notifyOnSuccessfulPackageUpload(PackageType packageType, String packageName, String version) {
        OnBoardingAddon onBoardingAddon = addonsManager.addonByType(OnBoardingAddon.class);
        // The package type name is mapped to a RepoType by name.
        onBoardingAddon.userUploadedPackage(RepoType.fromType(packageType.name()), repoKey, packageName, version);
    }

    /**
     * Finds and returns all artifacts in the repo that have specified properties.
     *
     * @param properties the properties and values that you want to find
     * @return the FileInfoImpl that match the properties map
     */
    protected List<FileInfoImpl> findFilesInfoByProperty(Map<String, String> properties) {
        // if repo is blacked out then return an empty list
        if (isRepoBlackedOut()) {
            // An empty list is returned without running the query.
            return Lists.newArrayList();
        }

        AqlBase.AndClause<AqlApiItem> and = filterByProperties(properties);
        AqlApiItem aql = AqlApiItem.create().filter(and);

        log.debug("Executing AQL query");
        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(aql);
        log.debug("Successfully finished to find artifacts by properties");

        return result.getResults()
                .stream()
                .map(toFileInfo)
                .collect(Collectors.toList());
    }

    /**
     * Finds and returns all artifacts in the repo that have any of the specified properties.
     *
     * @param properties the properties and values that you want to find
     * @return the FileInfoImpl that match the properties map
     */
    protected List<FileInfoImpl> findFilesInfoByAnyProperty(Map<String, String> properties) {
        // if repo is blacked out then return an empty list
        if (isRepoBlackedOut()) {
            // An empty list is returned without running the query.
            return Lists.newArrayList();
        }

        AqlBase.AndClause<AqlApiItem> and = filterByAnyProperty(properties);
        AqlApiItem aql = AqlApiItem.create().filter(and);

        log.debug("Executing AQL query");
        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(aql);
        log.debug("Successfully finished to find artifacts by properties");

        return result.getResults()
                .stream()
                .map(toFileInfo)
                .collect(Collectors.toList());
    }


    @Override
    public ArtifactSearcher finder() {
        return artifactSearcher;
    }

    @Nullable
    @Override
    public Iterable<DirectoryItem> children(String folderPath) {
        // A blank folder path becomes null, so the repo path points at the repo root.
        folderPath = StringUtils.isBlank(folderPath) ? null : folderPath.trim();
        RepoPath repoPath = repoPath(folderPath);

        // search direct children of the folder
        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        query.include(AqlApiItem.repo(), AqlApiItem.itemId(), AqlApiItem.path(),AqlApiItem.name());

        AqlBase.AndClause and = AqlApiItem.and();

        and.append(AqlApiItem.repo().equal(repoPath.getRepoKey()));

        filterByExactDepth(folderPath, and);
        filterByPath(repoPath, and);

        // Folders and files are both returned, since the type is "any".
        and.append(AqlApiItem.type().equal(AqlItemTypeEnum.any.signature));

        query.filter(and);
        // Copies the results into a LinkedList of DirectoryItem.
        return new LinkedList<>(executeQuery(query));
    }

    @Nonnull
    @Override
    public Set<Artifact> readableChildrenFilesOnly(String folderPath) {
        // Folders are dropped; only file children are wrapped as artifacts.
        return repoService.getChildren(repoPath(folderPath)).stream()
                .filter(c -> !c.isFolder())
                .map(c -> new ArtifactoryArtifact((FileInfo) c))
                .collect(Collectors.toSet());
    }

    /**
     * This method returns matching artifacts according to the passed filter properties. Name references the file name (not
     * the full repo path) and path reference the folder path inside the repo <p>
     * <p> For example. for the file a/b/c/v.txt <p>
     * name can either be v.txt or v.* <p>
     * path can either be a/b/c or a/b/* or a/* etc. <p>
     * <p> if no filters are passed then the result will include all artifacts under the repo
     *
     * @param fileName Artifact file name. Can be the actual name v.txt or contain wildcards (v*, v*.txt) etc
     * @param filePath File path. Can be the actual path (a/b/c) or contain wildcards a/b/*, a/* etc.
     * @return A list of matching artifacts, or an empty list if no artifacts are matching the given filters
     */
    @Override
    public Iterable<Artifact> findArtifacts(String filePath, String fileName) {
        // Blank filters become null, so filterByName adds no name clause and the path resolves to
        // the repo root.
        fileName = StringUtils.isBlank(fileName) ? null : fileName.trim();
        filePath = StringUtils.isBlank(filePath) ? null : filePath.trim();
        RepoPath packageRoot = repoPath(filePath);

        // search artifacts according to the filters below
        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        query.include(AqlApiItem.repo(), AqlApiItem.itemId(), AqlApiItem.path(), AqlApiItem.name(), AqlApiItem.type());

        AqlBase.AndClause<AqlApiItem> and = getFindArtifactsAndClauseFilters(filePath, fileName, packageRoot);

        query.filter(and);
        return executeQuery(query);

    }

    protected List<Artifact> executeQuery(AqlApiItem query) {
        log.debug("Executing artifact search query");
        AqlEagerResult<AqlItem> allBlobs = aqlService.executeQueryEager(query);
        log.debug("Artifacts search completed");
        // Rows whose path the repo service reports as not visible are dropped after the query, so
        // the list can be shorter than the AQL result.
        return allBlobs.getResults().stream()
                .map(AqlConverts.toMinimalFileInfo)
                .filter(info -> repoService.isRepoPathVisible(info.getRepoPath()))
                .map(ArtifactoryArtifact::new)
                .collect(Collectors.toList());
    }

    protected AqlBase.AndClause<AqlApiItem> getFindArtifactsAndClauseFilters(String filePath, String fileName,
            RepoPath packageRoot) {
        AqlBase.AndClause<AqlApiItem> and = AqlApiItem.and();
        and.append(AqlApiItem.repo().equal(packageRoot.getRepoKey()));
        filterByDepth(filePath, and);
        filterByPath(packageRoot, and);
        filterByName(fileName, and);

        // Only files are returned; folders are excluded.
        and.append(AqlApiItem.type().equal("file"));
        return and;
    }

    /**
     * Matches items at or below the folder's level. For "a/b" (2 elements) the clause is depth >=
     * 3, which covers a/b/x.txt and a/b/c/y.txt.
     */
    private void filterByDepth(String folderPath, AqlBase.AndClause and) {
        int length = PathUtils.getPathElements(folderPath).length;
        and.append(AqlApiItem.depth().greaterEquals(length + 1));
        log.debug("Added AND clause to the artifact search query: AND depth>={}", length+1);
    }

    /**
     * Matches direct children only. For "a/b" the clause is depth == 3, so a/b/x.txt matches and
     * a/b/c/y.txt does not.
     */
    private void filterByExactDepth(String folderPath, AqlBase.AndClause and) {
        int length = PathUtils.getPathElements(folderPath).length;
        and.append(AqlApiItem.depth().equal(length + 1));
        log.debug("Added AND clause to the artifact search query: AND depth=={}", length+1);
    }

    protected void filterByPath(RepoPath packageRoot, AqlBase.AndClause<AqlApiItem> and) {
        // the repo root needs no path filter
        if (!packageRoot.isRoot()) {
            AqlBase.CriteriaClause<AqlApiItem> gav = AqlApiItem.path().matches(packageRoot.getPath() + "/*");
            AqlBase.CriteriaClause<AqlApiItem> self = AqlApiItem.path().equal(packageRoot.getPath());
            AqlBase.OrClause<AqlApiItem> or = AqlApiItem.or();
            or.append(gav);
            or.append(self);
            and.append(or);
            log.debug("Added OR clause to the artifact search query: AND (node_path='{}' OR node_path like '{}/*')",
                    packageRoot.getPath(), packageRoot.getPath());
        }
    }

    /**
     * A blank name or a bare "*" adds no clause, so every name matches. A name containing "*" or
     * "?" uses a wildcard match; any other name must be equal.
     */
    private void filterByName(String fileName, AqlBase.AndClause<AqlApiItem> and) {
        if (StringUtils.isNotBlank(fileName) && !fileName.equals("*")) {
            if (fileName.contains("*") || fileName.contains("?")) {
                and.append(AqlApiItem.name().matches(fileName));
                log.debug("Added AND clause to the artifact search query: AND node_name LIKE {}", fileName);
            } else {
                and.append(AqlApiItem.name().equal(fileName));
                log.debug("Added AND clause to the artifact search query: AND node_name = {}", fileName);
            }
        }
    }

    /**
     * Every property must match (AND), always restricted to this repo. Values are compared with
     * the matches comparator, not plain equality. An empty map leaves only the repo clause, so
     * every item in the repo is returned.
     */
    protected AqlBase.AndClause<AqlApiItem> filterByProperties(Map<String, String> properties) {
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();

        and.append(AqlApiItem.repo().equal(getId()));
        // user asked for properties with specific values
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            and.append(AqlApiItem.property().property(entry.getKey(), AqlComparatorEnum.matches, entry.getValue()));
        }
        return and;
    }

    /**
     * Properties are OR-ed together inside one clause, and that clause is AND-ed with the repo
     * filter.
     */
    protected AqlBase.AndClause<AqlApiItem> filterByAnyProperty(Map<String, String> properties) {
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        AqlBase.OrClause<AqlApiItem> or = AqlBase.or();

        and.append(AqlApiItem.repo().equal(getId()));

        // user asked for properties with specific values
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            or.append(AqlApiItem.property().property(entry.getKey(), AqlComparatorEnum.matches, entry.getValue()));
        }

        and.append(or);
        return and;
    }

    /**
     * Returns an open stream to the specified path, which the caller is responsible for closing.
     *
     * @param relPath Path to read in the layout specific format.
     * @return An open input stream to the path (which the caller must close)
     */
    @Override
    public InputStream read(String relPath) {
        TrafficContextThreadLocal.setTrafficLogV3Context(repoKey, relPath);
        // The relative path is resolved against this service's repo key.
        RepoPath repoPath = repoPath(relPath);
        log.debug("Acquiring the content stream for '{}'", repoPath);
        try {
            NullRequestContext rc = new NullRequestContext(repoPath);
            // Internal reads skip the statistics update, so reading a file here does not count as
            // a download.
            if (rc.getRequest() instanceof InternalArtifactoryRequest) {
                ((InternalArtifactoryRequest) rc.getRequest()).setSkipStatsUpdate(true);
            }
            LocalRepo repo = repoService.getLocalRepository(repoPath);
            RepoResource info = repo.getInfo(rc);
            ResourceStreamHandle handle = repoService.getResourceStreamHandle(rc, repo, info);
            // The stream is open and ownership passes to the caller, who must close it.
            return handle.getInputStream();
        } catch (RepoRejectException | BinaryRejectedException rre) {
            throw new IllegalStateException("Unauthorized: " + rre.getMessage(), rre);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to retrieve resource " + repoPath + ": "
                    + e.getMessage(), e);
        }
    }

    private VfsFile getVfsFile(String relPath) {
        // Returns null when this repo is not a local, federated or cached repo, or when nothing
        // exists at the path.
        LocalRepo localRepo = repoService.localFederatedOrCachedRepositoryByKey(repoKey);
        if (localRepo == null) {
            log.debug("No repo found for path {}", relPath);
            return null;
        }
        RepoPath repoPath = repoPath(relPath);
        VfsFile vfsFile = localRepo.getImmutableFile(repoPath);
        if (vfsFile == null) {
            log.debug("No file or folder found for path '{}'", repoPath);
            return null;
        }
        return vfsFile;
    }

    /**
     * Writes the content of the stream at the given path.
     *
     * @param relPath The path to write to
     * @param in      The input stream holding the content
     */
    @Override
    public void write(String relPath, InputStream in) {
        RepoPath repoPath = repoPath(relPath);
        try {
            repoService.saveFileInternal(repoPath, in);
        } catch (Exception e) {
            throw new RuntimeException("Failed to save stream to " + repoPath, e);
        }
    }

    /**
     * Delete the file behind the specified path.
     *
     * @param relPath Path to delete in the layout specific format.
     * @return True if successfully deleted, false otherwise.
     */
    @Override
    public boolean delete(String relPath) {
        //Virtual repos use the two-argument undeploy, other repos the three-argument one
        StatusHolder statusHolder;
        // Success only requires the absence of errors, so warnings still count as a successful
        // delete.
        if (repoService.virtualRepositoryByKey(repoKey) != null) {
            statusHolder = repoService.undeploy(repoPath(relPath), false);
        } else {
            statusHolder = repoService.undeploy(repoPath(relPath), false, true);
        }
        return !statusHolder.isError();
    }

    @Override
    public Response download(final DownloadContext downloadContext) {
        InternalArtifactoryRequest req = getInternalArtifactoryRequestForDownload(downloadContext);
        // When an original repo key is given, the same path under that repo is recorded on the
        // request for the download service.
        if (StringUtils.isNotBlank(downloadContext.getOriginalRepoKey())) {
            //Set the original repo key so that the download service uses it
            RepoPath originalRepoPath = RepoPathFactory.create(downloadContext.getOriginalRepoKey(),
                    downloadContext.getPath());
            req.setOriginalRepoPath(originalRepoPath);
        }
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        try {
            downloadService.process(req, res);
            return res.build();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }

        // Returns null when processing fails with an IOException, so callers must handle a null
        // response.
        return null;
    }

    @VisibleForTesting
    InternalArtifactoryRequest getInternalArtifactoryRequestForDownload(DownloadContext downloadContext) {
        Map<String, String> requestHeaders = downloadContext.getRequestHeaders();
        // The header is mandatory and the method throws when it is absent. Boolean.parseBoolean
        // treats any value other than "true" (case-insensitive) as false, and false enables
        // redirect.
        String isRedirectDisabled = requestHeaders.get("artifactory.disableRedirect");
        if (isRedirectDisabled == null) {
            throw new IllegalStateException("Must provide artifactory.disableRedirect header as part of request");
        }
        RepoPath repoPath = repoPath(downloadContext.getPath());
        // Create isRedirect request
        InternalArtifactoryRequest req = Boolean.parseBoolean(isRedirectDisabled) ?
                InternalRequestFactory.createInternalRequestDisableRedirect(repoPath) :
                InternalRequestFactory.createInternalRequestEnableRedirect(repoPath, downloadContext.getHttpMethod());
        req.setSkipStatsUpdate(downloadContext.isSkipStatsUpdate());
        req.setSkipPackageUsageTrack(downloadContext.isSkipPackageUsageTrack());
        // All request headers are forwarded, including the disableRedirect header itself.
        req.addHeaders(requestHeaders);
        return req;
    }

    @Override
    public Response upload(UploadContext context) {
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        Properties properties = parseUploadProperties(context);

        ArtifactoryDeployRequest req = new ArtifactoryDeployRequestBuilder(repoPath(context.getPath()))
                .inputStream(context.getContent()).properties(properties)
                .contentLength(contentLength(context)).build();
        // The headers are copied into a new map so the context's own map is not changed. Checksums
        // from the context are put after the copy, so they replace request headers with the same
        // key.
        Map<String, String> headers = Maps.newHashMap();
        headers.putAll(context.getRequestHeaders());
        if (StringUtils.isNotBlank(context.getSha1())) {
            headers.put("X-Checksum-Sha1", context.getSha1());
        }
        if (StringUtils.isNotBlank(context.getSha256())) {
            headers.put("X-Checksum-Sha256", context.getSha256());
        }
        if (StringUtils.isNotBlank(context.getMd5())) {
            headers.put("X-Checksum-Md5", context.getMd5());
        }

        req.setSkipPackageUsageTrack(context.isSkipPackageUsageTrack());
        req.addHeaders(headers);

        try {
            uploadService.upload(req, res);
            return res.build();
        } catch (RestException e) {
            // A RestException keeps its own status code. I/O and repo rejections are reported as
            // 400 with the exception message.
            return Response.status(e.getStatusCode()).entity(e.getMessage()).build();
        } catch (IOException | RepoRejectException e) {
            log.error(e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    /**
     * A positive value from the context wins. Otherwise the Content-Length header is looked up
     * with its name matched case-insensitively. Missing headers, a missing header entry or a
     * non-numeric value all give -1. For example, a context length of 0 with header "1024" gives
     * 1024.
     */
    private long contentLength(UploadContext context) {
        if (context.getContentLength() > 0) {
            return context.getContentLength();
        }
        Map<String, String> headers = context.getRequestHeaders();
        if (headers != null) {
            String headerValue = headers.entrySet().stream().filter(
                    entry -> "Content-Length".equalsIgnoreCase(entry.getKey())).findFirst()
                    .map(Map.Entry::getValue).orElse("-1");
            try {
                return Long.parseLong(headerValue);
            } catch (NumberFormatException e) {
                log.warn("Content-Length header value is not a number: '{}', path: {}",
                        headerValue, context.getPath());
            }
        }
        return -1;
    }

    /**
     * Copy the {@link VfsFile} behind the specified path , to the target path.
     *
     * @param fromRelPath Path to copy in the layout specific format.
     * @param toRelPath   Path to copy to, in the layout specific format.
     * @return True if successfully copied, false otherwise.
     */
    @Override
    public boolean copy(String fromRelPath, String toRelPath) {
        MoveMultiStatusHolder status = repoService.copyMultiTx(repoPath(fromRelPath), repoPath(toRelPath), false, true, true);
        // Warnings count as failure here as well as errors, unlike delete.
        return !(status.isError() || status.hasWarnings());
    }

    /**
     * Copy the {@link VfsFile} to a different repository and rename it according to new path.
     *
     * @param pathToCopy Path to copy in the layout specific format.
     * @param targetPath Path to copy to, in the layout specific format.
     * @param targetRepo Repository to copy item to.
     * @return Status holder returned after copy
     */
    @Override
    public MoveMultiStatusHolder copy(String pathToCopy, String targetPath, String targetRepo) {
        return repoService.copy(repoPath(pathToCopy), repoPath(targetPath, targetRepo));
    }

    /**
     * Move {@link VfsFile} behind the specified path , to the target path.
     *
     * @param fromRelPath Path to move in the layout specific format.
     * @param toRelPath   Path move to, in the layout specific format.
     * @return True if successfully moved, false otherwise.
     */
    @Override
    public boolean move(String fromRelPath, String toRelPath) {
        MoveMultiStatusHolder status = repoService.moveMultiTx(repoPath(fromRelPath), repoPath(toRelPath), false, true, true);
        // Warnings count as failure here as well as errors, unlike delete.
        return !(status.isError() || status.hasWarnings());
    }

    /**
     * Retrieve an attribute of an existing path. <p/>
     * If the path does not contain such an attribute - returns null. <p/>
     * If the attribute contains multiple value, return the first.
     *
     * @param relPath Path to retrieve as received by layout indexers.
     * @param key     Key of the attribute to retrieve. (Hint: Statically held keys in the Layout class)
     * @return First value of the attribute, or null.
     */
    @Override
    public String getAttribute(String relPath, String key) {
        // Only the first value of a multi-valued key is returned.
        Properties properties = propertiesService.getProperties(repoPath(relPath));
        if (properties.containsKey(key)) {
            return properties.getFirst(key);
        } else {
            return null;
        }
    }

    @Override
    public Map<String, String> getAttributesByKeys(String relPath, Set<String> keys) {
        // Every requested key appears in the result; keys the path lacks map to null.
        Properties properties = propertiesService.getProperties(repoPath(relPath));
        Map<String, String> attributes = new HashMap<>();

        for (String key : keys) {
            if (properties.containsKey(key)) {
                attributes.put(key, properties.getFirst(key));
            } else {
                attributes.put(key, null);
            }
        }
        return attributes;
    }

    /**
     * Method to retrieve all values for given key. If the given key is not present then null
     * will be returned
     *
     * @param relPath Path to retrieve as received by layout indexers.
     * @param key     Key of the attribute to retrieve. (Hint: Statically held keys in the Layout class)
     * @return Set of all values on the given key
     */
    @Override
    public Set<?> getAttributes(String relPath, String key) {
        Properties properties = propertiesService.getProperties(repoPath(relPath));
        if (properties.containsKey(key)) {
            return properties.get(key);
        } else {
            return null;
        }
    }

    /**
     * Set an attribute for an existing path (file or folder), replacing any existing values of the key.
     *
     * @param relPath Path to set as received by layout indexers.
     * @param key     Key of the attribute to set. (Hint: Statically held keys in the Layout class)
     * @param value   Value to set, with 'toString()' called explicitly on it.
     */
    @Override
    public void setAttribute(String relPath, String key, Object value) {
        setProperties(relPath, key, true, value);
    }

    /**
     * Set attributes for an existing path (file or folder), replacing any existing values of the key.
     *
     * @param relPath Path to set as received by layout indexers.
     * @param key     Key of the attribute to set. (Hint: Statically held keys in the Layout class)
     * @param values  Values to set, with 'toString()' called explicitly on it.
     */
    @Override
    public void setAttributes(String relPath, String key, Object... values) {
        setProperties(relPath, key, true, values);
    }


    /**
     * Add attributes for an existing path (file or folder).
     *
     * @param relPath Path to set as received by layout indexers.
     * @param key     Key of the attribute to set. (Hint: Statically held keys in the Layout class)
     * @param values  Values to add. Nothing is added if no values are given.
     */
    @Override
    public void addAttribute(String relPath, String key, Object... values) {
        addProperty(relPath, key, values);
    }

    /**
     * Remove specifics property values (if exists) from given path
     *
     * @param relPath Path to set as received by layout indexers.
     * @param key     Key of the property to remove.
     * @param values  Values to remove. Nothing is removed if no values are given.
     */
    @Override
    public void removeAttribute(String relPath, String key, Object... values) {
        removePropertyValues(relPath, key, values);
    }

    /**
     * Set the attributes for an existing path (file or folder), replacing the existing values of each given key.
     *
     * @param relPath  Path to set as received by layout indexers.
     * @param keyValue values map
     */
    @Override
    public void setAttributes(String relPath, Map<String, String> keyValue) {
        setProperties(relPath, keyValue);
    }

    /**
     * Set the attributes for an existing path (file or folder), replacing the existing values of each given key.
     *
     * @param relPath    Path to set as received by layout indexers.
     * @param properties map of properties
     */
    @Override
    public void setAttributes(String relPath, Multimap<String, String> properties) {
        setProperties(relPath, properties);
    }

    /**
     * Returns true if path exists, false otherwise.
     *
     * @param path Path to query as received by layout indexers
     * @return True if path exists, false otherwise.
     */
    @Override
    public boolean exists(String path) {
        return repoService.exists(repoPath(path));
    }

    /**
     * Returns true if path can be read, false otherwise.
     *
     * @param path Path to query as received by layout indexers
     * @return True if current user has READ permissions
     */
    @Override
    public boolean canRead(String path) {
        return authorizationService.canRead(repoPath(path));
    }

    /**
     * Returns true if path can be written, false otherwise.
     *
     * @param path Path to query as received by layout indexers
     * @return True if path is valid in the repo and current user has DEPLOY permissions
     */
    @Override
    public boolean canWrite(String path) {
        RepoPath repoPath = repoPath(path);
        LocalRepo repo = repoService.getLocalRepository(repoPath);
        // An invalid path for the repo is logged and rejected before the deploy permission is
        // checked.
        BasicStatusHolder statusHolder = repo.assertValidPath(repoPath, false);
        if (statusHolder.isError()) {
            log.warn(statusHolder.getStatusMsg());
            return false;
        }
        return authorizationService.canDeploy(repoPath(path));
    }

    @Override
    public void indexPackageInMetadataServiceAsync(Artifact indexedArtifact, Multimap<String, String> properties) {
        Properties artProperties = new PropertiesImpl();
        artProperties.putAll(properties);
        indexInMetadataService(indexedArtifact, artProperties);
    }

    @Override
    public void indexPackageInMetadataServiceAsync(Artifact indexedArtifact, Map<String, String> properties) {
        Properties artProperties = new PropertiesImpl();
        artProperties.putAll(properties);
        indexInMetadataService(indexedArtifact, artProperties);
    }

    private void indexInMetadataService(Artifact indexedArtifact, Properties properties) {
        ItemInfo itemInfo;
        // An ArtifactoryArtifact already carries its file info. Any other artifact is resolved by
        // its path within this repo. A null artifact fails the instanceof check and is caught in
        // the else branch.
        if (indexedArtifact instanceof ArtifactoryArtifact) {
            ArtifactoryArtifact artifactoryArtifact = (ArtifactoryArtifact) indexedArtifact;
            itemInfo = artifactoryArtifact.getFileInfo();
        } else {
            if (indexedArtifact == null) {
                log.warn("Requested to index null artifact.");
                return;
            }
            itemInfo = repoService.getItemInfo(RepoPathFactory.create(this.repoKey, indexedArtifact.getPath()));
        }
        metadataServiceIndexHandler.indexPackageAsync(itemInfo, properties);
    }

    /**
     * Returns true if path can be deleted, false otherwise.
     *
     * @param path Path to query as received by layout indexers
     * @return True if current user has DELETE permissions
     */
    @Override
    public boolean canDelete(String path) {
        return authorizationService.canDelete(repoPath(path));
    }

    /**
     * Returns true if path can be annotated, false otherwise.
     *
     * @param path Path to query as received by layout indexers
     * @return True if current user has ANNOTATE permissions
     */
    @Override
    public boolean canAnnotate(String path) {
        return authorizationService.canAnnotate(repoPath(path));
    }

    /**
     * Does read-modify-write on the full property set: existing values of the key are dropped and
     * only non-null values are re-added. If every value is null, the key ends up removed.
     */
    protected void setProperties(String relPath, String key, boolean isInternalProperties, Object... values) {
        Properties existingProperties = propertiesService.getProperties(repoPath(relPath));
        existingProperties.removeAll(key);
        for (Object value : values) {
            if (value != null) {
                existingProperties.put(key, value.toString());
            }
        }
        propertiesService.setProperties(repoPath(relPath), existingProperties, isInternalProperties);
    }

    /**
     * For each key the old values are replaced. A null value removes the key without setting a new
     * one. Keys not in the map keep their values.
     */
    private void setProperties(String path, Map<String, String> propsMap) {
        Properties finalExistingProperties = propertiesService.getProperties(repoPath(path));
        propsMap.forEach((key, value) -> {
            finalExistingProperties.removeAll(key);
            if (value != null) {
                finalExistingProperties.put(key, value);
            }
        });
        // Written back as internal properties (true).
        propertiesService.setProperties(repoPath(path), finalExistingProperties, true);
    }

    /**
     * Replaces the values of the given property keys on an existing path, keeping all other properties
     *
     * @param path       File or folder to set the properties on, in the layout specific format
     * @param properties Property keys and the values to set for them
     */
    @Override
    public void setProperties(String path, Multimap<String, String> properties) {
        // A null collection removes the key. An empty collection also leaves the key with no
        // values. Other keys are kept.
        Properties finalExistingProperties = propertiesService.getProperties(repoPath(path));
        properties.asMap().forEach((key, collection) -> {
            finalExistingProperties.removeAll(key);
            if (collection != null) {
                finalExistingProperties.putAll(key, collection);
            }
        });
        propertiesService.setProperties(repoPath(path), finalExistingProperties, true);
    }

    /**
     * A null or empty array makes no call. Duplicate values collapse into one entry in the set.
     */
    private void addProperty(String path, String propKey, Object[] values) {
        if (ArrayUtils.isNotEmpty(values)) {
            Set<String> valuesToAdd = new HashSet(Arrays.asList(values));
            propertiesService.addProperties(repoPath(path), propKey, valuesToAdd, true);
        }
    }

    /**
     * A null or empty array makes no call. Duplicate values collapse into one entry in the set.
     */
    private void removePropertyValues(String path, String propKey, Object[] values) {
        if (ArrayUtils.isNotEmpty(values)) {
            Set<String> valuesToRemove = new HashSet(Arrays.asList(values));
            propertiesService.removePropertyValues(repoPath(path), propKey, valuesToRemove, true);
        }
    }

    /*
     * Determine if the repo is missing or currently blacked out
     */
    protected boolean isRepoBlackedOut() {
        // A repo that cannot be found as local, federated or cached is treated the same as a
        // blacked-out one.
        LocalRepo localOrCachedRepo = repoService.localFederatedOrCachedRepositoryByKey(getId());
        if (localOrCachedRepo == null || localOrCachedRepo.isBlackedOut()) {
            log.debug("Repo '{}' is blacked out", getId());
            return true;
        }
        return false;
    }

    /*
     * Factory method for internal path to Artifactory repo path
     */
    protected RepoPath repoPath(String path, String repoKey) {
        return RepoPathFactory.create(repoKey, path);
    }

    /*
     * Factory method for internal path to Artifactory repo path
     */
    protected RepoPath repoPath(String path) {
        return repoPath(path, repoKey);
    }

    /**
     * Builds a FileInfoImpl from one AQL row. A path of "." marks an item at the repo root, so the
     * name alone is the relative path. For example, repo "libs", path ".", name "a.jar" gives
     * libs:a.jar, and path "x/y" gives libs:x/y/a.jar. A missing updated date becomes the epoch (0
     * ms). A SHA-256 entry is added only when the row carries one, with "NO_ORIG" as its original
     * value.
     */
    public static final Function<AqlItem, FileInfoImpl> toFileInfo = aqlItem -> {
        String path = aqlItem.getPath();
        RepoPath repoPath;
        if (StringUtils.equals(path, ".")) {
            repoPath = RepoPathFactory.create(aqlItem.getRepo(), aqlItem.getName());
        } else {
            repoPath = RepoPathFactory.create(aqlItem.getRepo(), String.join("/", path, aqlItem.getName()));
        }
        FileInfoImpl fileInfo = new FileInfoImpl(repoPath, aqlItem.getNodeId());
        fileInfo.setLastModified(aqlItem.getModified().getTime());
        fileInfo.setSize(aqlItem.getSize());
        fileInfo.setCreated(aqlItem.getCreated().getTime());
        Date updated = Optional.ofNullable(aqlItem.getUpdated()).orElse(new Date(0));
        fileInfo.setLastUpdated(updated.getTime());
        fileInfo.setCreatedBy(aqlItem.getCreatedBy());
        fileInfo.setModifiedBy(aqlItem.getModifiedBy());
        Set<ChecksumInfo> checksums = Sets.newHashSet();
        checksums.add(new ChecksumInfo(ChecksumType.md5, aqlItem.getOriginalMd5(), aqlItem.getActualMd5()));
        checksums.add(new ChecksumInfo(ChecksumType.sha1, aqlItem.getOriginalSha1(), aqlItem.getActualSha1()));
        if (StringUtils.isNotBlank(aqlItem.getSha2())) {
            checksums.add(new ChecksumInfo(ChecksumType.sha256, "NO_ORIG", aqlItem.getSha2()));
        }
        fileInfo.setChecksums(checksums);
        return fileInfo;
    };

    private Properties parseUploadProperties(UploadContext context) {
        SetMultimap<String, String> contextAttributes = context.getAttributes();
        Properties properties = InfoFactoryHolder.get().createProperties();
        // Every value of every attribute key is copied into the upload properties.
        contextAttributes.forEach(((MutablePropertiesInfo) properties)::put);
        return properties;
    }
}
