/*
 * Maps the repository-metadata RepoService contract onto the host's repository services, so
 * callers can address artifacts by repo key plus path. Each key/path pair becomes a RepoPath
 * through repoPath, and the call is then forwarded to InternalRepositoryService for lookups,
 * reads, writes, undeploys, copies and moves. Downloads and uploads are turned into internal
 * request objects, run through DownloadService or UploadService, and returned as JAX-RS Responses.
 * Remote reads and existence checks build a DownloadRequestContext with redirects disabled and an
 * optional alternative URL. onContextCreated derives a PBE key from the master key, and
 * encryptString and decryptString depend on that key being present.
 */
package org.talleto.addon.common.repomd.v2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.common.helper.DefaultAddonRepositoryTypeHelper;
import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.api.request.UploadService;
import org.talleto.common.StatusHolder;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.MutablePropertiesInfo;
import org.talleto.md.Properties;
import org.talleto.model.RepoConfig;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.service.deploy.ArtifactoryDeployRequest;
import org.talleto.repo.service.deploy.ArtifactoryDeployRequestBuilder;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.NullRequestContext;
import org.talleto.resource.RepoResourceInfo;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResourceReason;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.rest.exception.RestException;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.signature.SignedUrlService;
import org.talleto.spring.ContextCreationListener;
import org.talleto.storage.db.search.NodeSearcher;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.v2.ArtifactSearcher;
import org.jalrenor.repomd.v2.AttributeHandler;
import org.jalrenor.repomd.v2.GitHandler;
import org.jalrenor.repomd.v2.PermissionHandler;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ArtifactoryRepoService implements RepoService, ContextCreationListener {

  /**
   * The core dependency: almost every operation here resolves repos or performs I/O through it, so
   * it must be injected before any RepoService method runs.
   */
  private InternalRepositoryService repositoryService;
  private CentralConfigService centralConfigService;
  private DownloadService downloadService;
  private UploadService uploadService;
  private SignedUrlService signedUrlService;
  private NodeSearcher nodeSearcher;
  private ArtifactSearcher artifactSearcher;
  private AttributeHandler attributeHandler;
  private PermissionHandler permissionHandler;
  private GitHandler gitHandler;

  private DefaultAddonRepositoryTypeHelper addonRepositoryTypeHelper;
  /**
   * Null until onContextCreated finds a master key, and it stays null if none is found;
   * encryptString and decryptString check it on every call.
   */
  private SecretKey secretKey;

  @Override
  public void onContextCreated() {
    // A missing master key is logged and tolerated rather than failing startup; in that case the
    // service works without encryption.
    String masterKey = ArtifactoryHome.get().getSysConfig().helper().getMasterKey().orElse(null);
    if (masterKey == null) {
      log.info("No master.key was found");
      return;
    }
    secretKey = JFrogCryptoHelper.generatePbeKey(masterKey);
  }

  @Override
  public RepoConfig repoConfig(String repoKey) {
    return repositoryService.repoConfigByKey(repoKey);
  }

  @Override
  public Artifact artifact(String repoKey, String path) {
    VfsFile vfsFile = getVfsFile(repoKey, path);
    if (vfsFile != null) {
      return new ArtifactoryArtifact(vfsFile.getInfo());
    }
    return null;
  }

  @Override
  public Optional<InputStream> artifactStream(String repoKey, String path) {
    VfsFile<?> vfsFile = getVfsFile(repoKey, path);
    if (vfsFile != null) {
      return Optional.of(vfsFile.getStream());
    }
    return Optional.empty();
  }

  /**
   * Only repos returned as LocalRepo by the lookup are searched. An unknown key and a missing path
   * both yield null, and each case is logged at debug level.
   */
  private VfsFile getVfsFile(String repoKey, String path) {
    LocalRepo localRepo = repositoryService.localFederatedOrCachedRepositoryByKey(repoKey);
    if (localRepo == null) {
      log.debug("No repo found for path {}", path);
      return null;
    }

    RepoPath repoPath = repoPath(repoKey, path);
    VfsFile vfsFile = localRepo.getImmutableFile(repoPath);
    if (vfsFile == null) {
      log.debug("No file or folder found for path '{}'", repoPath);
      return null;
    }
    return vfsFile;
  }

  @Override
  public InputStream read(String repoKey, String path) {
    RepoPath repoPath = repoPath(repoKey, path);
    log.debug("Acquiring the content stream for '{}'", repoPath);

    try {
      // Stats updates are skipped only when the context's request is internal, so these reads are
      // not counted as downloads.
      NullRequestContext requestContext = new NullRequestContext(repoPath);
      if (requestContext.getRequest() instanceof InternalArtifactoryRequest) {
        ((InternalArtifactoryRequest) requestContext.getRequest()).setSkipStatsUpdate(true);
      }
      LocalRepo repo = repositoryService.getLocalRepository(repoPath);
      RepoResource info = repo.getInfo(requestContext);
      ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(requestContext, repo, info);
      return handle.getInputStream();
    } catch (RepoRejectException | BinaryRejectedException rre) {
      throw new IllegalStateException("Unauthorized: " + rre.getMessage(), rre);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to retrieve resource " + repoPath + ": " + e.getMessage(), e);
    }
  }

  @Override
  public InputStream readRemote(String repoKey, String path, String alternativeUrl) {
    RepoPath repoPath = repoPath(repoKey, path);
    InputStream stream = null;
    try {
      DownloadRequestContext downloadRequestContext = getDownloadRequestContext(repoPath, alternativeUrl);
      RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
      RepoResource resource = remoteRepo.getInfo(downloadRequestContext);
      if (!resource.isFound()) {
        log.debug("Couldn't find index file in remote repository {}", remoteRepo.getKey());
        return null;
      }
      stream = repositoryService.getResourceStreamHandle(downloadRequestContext, remoteRepo, resource).getInputStream();
    } catch (Exception e) {
      log.warn("Couldn't read index file in remote repository {} : {}", repoKey, e.getMessage());
      log.debug("Couldn't read index file in remote repository " + repoKey, e);
    }
    return stream;
  }

  @Override
  public void write(String repoKey, String path, InputStream in) {
    this.write(repoKey, path, in, -1);
  }

  public void write(String repoKey, String path, InputStream in, long contentLength) {
    RepoPath repoPath = repoPath(repoKey, path);
    try {
      // Any failure is rethrown unchecked, with the target path in the message.
      repositoryService.saveFileInternal(repoPath, in, contentLength);
    } catch (Exception e) {
      throw new RuntimeException("Failed to save stream to " + repoPath, e);
    }
  }

  @Override
  public boolean delete(String repoKey, String path) {
    boolean isVirtualRepo = repositoryService.virtualRepositoryByKey(repoKey) != null;
    StatusHolder statusHolder = repositoryService.undeploy(repoPath(repoKey, path), false, !isVirtualRepo);
    return !statusHolder.isError();
  }

  @Override
  public Response download(DownloadContext downloadContext) {
    InternalArtifactoryRequest req = getInternalArtifactoryRequestForDownload(downloadContext);
    JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
    try {
      downloadService.process(req, res);
      return res.build();
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
    return null;
  }

  @VisibleForTesting
  InternalArtifactoryRequest getInternalArtifactoryRequestForDownload(DownloadContext downloadContext) {
    // The header is mandatory; redirect is disabled only when its value is true
    Map<String, String> requestHeaders = downloadContext.getRequestHeaders();
    String isRedirectDisabled = requestHeaders.get("artifactory.disableRedirect");
    if (isRedirectDisabled == null) {
      throw new IllegalStateException("Must provide artifactory.disableRedirect header as part of request");
    }

    RepoPath repoPath = repoPath(downloadContext.getRepoKey(), downloadContext.getPath());
    // Boolean.parseBoolean ignores case, so "TRUE" disables redirect, while "yes" or "1" parse as
    // false and enable it with the context's HTTP method.
    InternalArtifactoryRequest req = Boolean.parseBoolean(isRedirectDisabled)
            ? InternalRequestFactory.createInternalRequestDisableRedirect(repoPath)
            : InternalRequestFactory.createInternalRequestEnableRedirect(repoPath, downloadContext.getHttpMethod());
    req.setSkipStatsUpdate(downloadContext.isSkipStatsUpdate());
    // All context headers are copied onto the request, including the disableRedirect header
    // itself.
    req.addHeaders(requestHeaders);

    // If the request has no alternative url parameter, take it from the context
    if (req.getParameter("artifactory.alternativeRemoteDownloadUrl") == null) {
      req.setAlternativeRemoteDownloadUrl(downloadContext.getAlternativeUrl());
    }
    return req;
  }

  @Override
  public Response upload(UploadContext context) {
    JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
    Properties properties = parseUploadProperties(context);
    ArtifactoryDeployRequest req = new ArtifactoryDeployRequestBuilder(repoPath(context.getRepoKey(), context.getPath()))
        .inputStream(context.getContent())
        .properties(properties)
        .contentLength(contentLength(context))
        .build();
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
    req.addHeaders(headers);

    try {
      uploadService.upload(req, res);
      return res.build();
    } catch (RestException e) {
      return Response.status(e.getStatusCode()).entity(e.getMessage()).build();
    } catch (IOException | RepoRejectException e) {
      log.error(e.getMessage(), e);
      return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
    }
  }

  /**
   * Every key/value pair of the multimap becomes a property; the cast requires the factory to
   * return a MutablePropertiesInfo.
   */
  private Properties parseUploadProperties(UploadContext context) {
    SetMultimap<String, String> contextAttributes = context.getAttributes();
    Properties properties = InfoFactoryHolder.get().createProperties();
    contextAttributes.forEach(((MutablePropertiesInfo) properties)::put);
    return properties;
  }

  /**
   * A positive context length wins. Otherwise the first header whose name equals Content-Length,
   * ignoring case, is parsed, and -1 is returned when there are no headers, no such header or a
   * non-numeric value. Example: a context length of 0 with {"content-length": "512"} gives 512,
   * while "abc" logs a warning and gives -1.
   */
  private long contentLength(UploadContext context) {
    if (context.getContentLength() > 0) {
      return context.getContentLength();
    }
    Map<String, String> headers = context.getRequestHeaders();
    if (headers != null) {
      String headerValue =
          headers.entrySet().stream().filter(entry -> "Content-Length".equalsIgnoreCase(entry.getKey()))
              .findFirst()
              .map(Map.Entry::getValue)
              .orElse("-1");
      try {
        return Long.parseLong(headerValue);
      } catch (NumberFormatException e) {
        log.warn("Content-Length header value is not a number: '{}', path: {}", headerValue, context.getPath());
        return -1L;
      }
    } else {
      return -1L;
    }
  }

  @Override
  public boolean copy(String repoKey, String from, String to) {
    // Success requires neither errors nor warnings, which is stricter than delete.
    MoveMultiStatusHolder status = repositoryService.copyMultiTx(repoPath(repoKey, from), repoPath(repoKey, to), false,
        true, true);
    return !status.isError() && !status.hasWarnings();
  }

  @Override
  public MoveMultiStatusHolder copy(String fromRepoKey, String from, String toRepoKey, String to) {
    // The status holder is returned unchanged so the caller can inspect errors and warnings
    // itself.
    return repositoryService.copy(repoPath(fromRepoKey, from), repoPath(toRepoKey, to));
  }

  @Override
  public boolean move(String repoKey, String from, String to) {
    // Uses the same strict check as copy: any warning counts as failure.
    MoveMultiStatusHolder status = repositoryService.moveMultiTx(
        repoPath(repoKey, from), repoPath(repoKey, to), false, true, true);
    return !status.isError() && !status.hasWarnings();
  }

  @Override
  public boolean atomicMove(String repoKey, String from, String to) {
    if (from.endsWith("/*")) {
      return moveContent(repoKey, from.replace("/*", ""), to);
    }
    long moveStart = System.currentTimeMillis();
    // Plain paths use repositoryService.move rather than moveMultiTx, and the duration is logged.
    MoveMultiStatusHolder status = repositoryService.move(
        repoPath(repoKey, from), repoPath(repoKey, to), false, true, true);
    boolean moveOk = !status.isError() && !status.hasWarnings();
    logTime(from, to, moveStart, moveOk);
    return moveOk;
  }

  /**
   * Finds all files under the folder with nodeSearcher, collects their RepoPaths into a set and
   * moves them all to the target in a single move call.
   */
  private boolean moveContent(String repoKey, String from, String to) {
    log.debug("Attempting search for all artifacts under path '{}' " +
        "before moving them to location '{}'", from, to);
    long startSearch = System.currentTimeMillis();
    Set<FileInfo> filesUnderPath = nodeSearcher.findFilesUnderPath(repoKey, from);
    Set<RepoPath> pathsToMove = filesUnderPath.stream()
        .map(RepoResourceInfo::getRepoPath)
        .collect(Collectors.toSet());

    log.debug("Found artifacts in {} ms under {}: {}", System.currentTimeMillis() - startSearch, from, pathsToMove);
    long moveStart = System.currentTimeMillis();
    MoveMultiStatusHolder status = repositoryService.move(pathsToMove, repoPath(repoKey, to), null, false, true);
    boolean moveOk = !status.isError() && !status.hasWarnings();
    logTime(from, to, moveStart, moveOk);
    return moveOk;
  }

  /**
   * String.format fills only the %s slot, with "" or "with errors ", and leaves the {}
   * placeholders for SLF4J to fill with from, to and the elapsed milliseconds. The isDebugEnabled
   * guard skips building the format string otherwise.
   */
  private void logTime(String from, String to, long moveStart, boolean moveOk) {
    if (log.isDebugEnabled()) {
      log.debug(String.format("Move from '{}' to '{}' finished %s. took {}ms", moveOk ? "" : "with errors "),
          from, to, System.currentTimeMillis() - moveStart);
    }
  }

  private DownloadRequestContext getDownloadRequestContext(RepoPath repoPath, String alternateUrl) {
    // Redirect is disabled so the content is fetched through this server instead of the client
    // being redirected.
    InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
    log.debug("Setting alternate download url: {}", alternateUrl);
    internalArtifactoryRequest.setAlternativeRemoteDownloadUrl(alternateUrl);
    return new DownloadRequestContext(internalArtifactoryRequest);
  }

  @Override
  public boolean exists(String repoKey, String path) {
    return repositoryService.exists(repoPath(repoKey, path));
  }

  @Override
  public Response existsRemote(String repoKey, String path, String alternativeUrl) {
    RepoPath repoPath = repoPath(repoKey, path);
    DownloadRequestContext downloadRequestContext = getDownloadRequestContext(repoPath, alternativeUrl);
    RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
    RepoResource resource = remoteRepo.getInfo(downloadRequestContext);
    if (!resource.isFound()) {
      log.debug("Couldn't find file in remote repository {}", repoKey);
      // A 403 is reported only when unauthorized resources are not hidden; otherwise 404
      if (resource instanceof UnfoundRepoResourceReason &&
          ((UnfoundRepoResourceReason) resource).getStatusCode() == Response.Status.FORBIDDEN.getStatusCode() &&
          !centralConfigService.getDescriptor().getSecurity()
              .isHideUnauthorizedResources()) {
        return Response.status(Response.Status.FORBIDDEN).build();
      }
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    return Response.ok().header("Content-Length", resource.getSize()).build();
  }

  @Override
  public CloseableHttpResponse executeGet(@NonNull String repoKey, @NonNull String url) throws IOException {
    // Sends a GET to an arbitrary URL using the remote repo's own HTTP client setup. The caller
    // receives a CloseableHttpResponse and is responsible for closing it.
    HttpRepo remoteRepo = (HttpRepo) repositoryService.remoteRepositoryByKey(repoKey);
    HttpGet getMethod = new HttpGet(url);
    return remoteRepo.executeMethod(getMethod);
  }

  @Override
  public String remoteRepoUrl(@NonNull String repoKey) {
    // A key that does not resolve to a remote repo gives NotFoundException instead of null.
    RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
    return Optional.ofNullable(remoteRepo)
        .map(RemoteRepo::getUrl)
        .orElseThrow(() -> new NotFoundException("Repository " + repoKey + " not found"));
  }

  /**
   * The single place where key/path pairs become RepoPaths; it is protected static so subclasses
   * build paths the same way.
   */
  protected static RepoPath repoPath(String repoKey, String path) {
    return RepoPathFactory.create(repoKey, path);
  }

  @Override
  public ArtifactSearcher finder() {
    return artifactSearcher;
  }

  @Override
  public AttributeHandler attributeHandler() {
    return attributeHandler;
  }

  @Override
  public PermissionHandler permissionHandler() {
    return permissionHandler;
  }

  @Override
  public GitHandler gitHandler() {
    return gitHandler;
  }

  @Nullable
  @Override
  public URI signedUrl(String serverUrl, String path, String internalRepoKey, String repoKey) {
    // The TTL comes from the repoKey's security config, but the URL is signed for internalRepoKey.
    // An unknown repoKey yields null.
    RepoConfig repoConfig = repositoryService.repoConfigByKey(repoKey);
    if (repoConfig != null) {
      return URI.create(signedUrlService.createSignedUrl(serverUrl, path, internalRepoKey, repoConfig.getSecurityConfig().getSignedUrlTtl(), false));
    }
    return null;
  }

  @Override
  public String encryptString(String content) {
    // Without a key the text is returned as is. With one, the UTF-8 bytes are encrypted and
    // Base64-encoded.
    if (secretKey == null) {
      return content;
    }
    return Base64.getEncoder().encodeToString(JFrogCryptoHelper.encryptSymmetric(content.getBytes(StandardCharsets.UTF_8), secretKey));
  }

  @Override
  public String decryptString(String content) {
    // Reverses encryptString: Base64-decode, decrypt, then read as UTF-8. Input must have been
    // produced with the same key; without a key the text passes through unchanged.
    if (secretKey == null) {
      return content;
    }
    return new String(JFrogCryptoHelper.decryptSymmetric(Base64.getDecoder().decode(content), secretKey), StandardCharsets.UTF_8);
  }

  /**
   * Dependencies arrive through setter injection; the searcher and handler accessors return
   * whatever was injected here.
   */
  @Autowired
  public void setCentralConfigService(CentralConfigService centralConfigService) {
    this.centralConfigService = centralConfigService;
  }

  @Autowired
  public void setInternalRepositoryService(InternalRepositoryService repositoryService) {
    this.repositoryService = repositoryService;
  }

  @Autowired
  public void setDownloadService(DownloadService downloadService) {
    this.downloadService = downloadService;
  }

  @Autowired
  public void setUploadService(UploadService uploadService) {
    this.uploadService = uploadService;
  }

  @Autowired
  public void setNodeSearcher(NodeSearcher nodeSearcher) {
    this.nodeSearcher = nodeSearcher;
  }

  @Autowired
  public void setArtifactSearcher(ArtifactSearcher artifactSearcher) {
    this.artifactSearcher = artifactSearcher;
  }

  @Autowired
  public void setAttributeHandler(AttributeHandler attributeHandler) {
    this.attributeHandler = attributeHandler;
  }

  @Autowired
  public void setPermissionHandler(PermissionHandler permissionHandler) {
    this.permissionHandler = permissionHandler;
  }

  @Autowired
  public void setGitHandler(GitHandler gitHandler) {
    this.gitHandler = gitHandler;
  }

  @Autowired
  public void setSignedUrlService(SignedUrlService signedUrlService) {
    this.signedUrlService = signedUrlService;
  }

  @Autowired
  public void setAddonRepositoryTypeHelper(DefaultAddonRepositoryTypeHelper addonRepositoryTypeHelper) {
    this.addonRepositoryTypeHelper = addonRepositoryTypeHelper;
  }

}
