// Stand-in for the host server's download service: serves files of the in-memory repositories.
package org.talleto.api.request;

import java.util.Objects;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.InMemorySecurityService;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.repo.service.InMemoryRepositoryService.Node;
import org.talleto.repo.service.InMemoryRepositoryService.Resource;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;

/**
 * Answers 200 with the content (byte[]) and its X-Checksum-* headers; 404 when no repository
 * holds the path; 403 without read permission (404 when unauthorized resources are hidden). A
 * virtual repository serves from its first member holding the path; a remote one fetches it
 * (from the alternative download URL when the request has one).
 */
@Component
@RequiredArgsConstructor
public class InMemoryDownloadService implements DownloadService {

    private final InMemoryRepositoryService repositories;
    private final InMemorySecurityService security;
    private final CentralConfigService config;

    @Override
    public void process(ArtifactoryRequest request, JerseyArtifactoryResponse response) {
        RepoPath path = request.getRepoPath();
        VirtualRepo virtual = repositories.virtualRepositoryByKey(path.getRepoKey());
        Stream<RealRepo<?, ?>> candidates = virtual == null
                ? Stream.of(repositories.localFederatedOrCachedRepositoryByKey(path.getRepoKey()),
                        repositories.remoteRepositoryByKey(path.getRepoKey()))
                : ((InMemoryRepositoryService.Virtual) virtual).members().map(r -> (RealRepo<?, ?>) r);
        Resource found = candidates.filter(Objects::nonNull)
                .map(r -> (Resource) r.getInfo(new DownloadRequestContext(withKey(request, r.getKey()))))
                .filter(RepoResource::isFound).findFirst().orElse(null);
        if (found == null) {
            response.setStatus(404);
        } else if (!security.canRead(found.repoPath())) {
            response.setStatus(config.getDescriptor().getSecurity().isHideUnauthorizedResources() ? 404 : 403);
        } else {
            Node node = repositories.node(found.repoPath());
            response.setHeader("Content-Length", String.valueOf(node.getContent().length));
            node.getChecksums().forEach((type, value) -> response.setHeader(type.getHeaderName(), value));
            response.setEntity(node.getContent());
        }
    }

    private static InternalArtifactoryRequest withKey(ArtifactoryRequest request, String repoKey) {
        InternalArtifactoryRequest copy = new InternalArtifactoryRequest(
                RepoPathFactory.create(repoKey, request.getRepoPath().getPath()));
        copy.setAlternativeRemoteDownloadUrl(
                request.getParameter(InternalArtifactoryRequest.PARAM_ALTERNATIVE_REMOTE_DOWNLOAD_URL));
        return copy;
    }
}
