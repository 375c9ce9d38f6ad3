// Stand-in for the host server's upload service: deploys into the in-memory local repositories.
package org.talleto.api.request;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.checksum.ChecksumType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.repo.service.deploy.ArtifactoryDeployRequest;
import org.talleto.rest.exception.RestException;

/**
 * Answers 201 and stores the content with the request's properties. The X-Checksum-* headers are
 * kept as the original checksums and must equal the actual ones (else 409); a known content
 * length must equal the content's size (else 400).
 */
@Component
@RequiredArgsConstructor
public class InMemoryUploadService implements UploadService {

    private final InMemoryRepositoryService repositories;

    @Override
    public void upload(ArtifactoryDeployRequest request, JerseyArtifactoryResponse response)
            throws IOException, RepoRejectException {
        RepoPath path = request.getRepoPath();
        byte[] content = request.getInputStream().readAllBytes();
        if (request.getContentLength() >= 0 && request.getContentLength() != content.length) {
            throw new RestException(400, "Content length " + request.getContentLength() + " but received "
                    + content.length + " bytes");
        }
        Map<ChecksumType, String> originals = new EnumMap<>(ChecksumType.class);
        for (ChecksumType type : ChecksumType.values()) {
            String sent = request.getHeaders().get(type.getHeaderName());
            if (sent != null) {
                originals.put(type, sent);
            }
        }
        repositories.assertDeployable(path);
        for (Map.Entry<ChecksumType, String> sent : originals.entrySet()) {
            String actual = InMemoryRepositoryService.digest(sent.getKey(), content);
            if (!sent.getValue().equalsIgnoreCase(actual)) {
                throw new RestException(409, "Checksum mismatch: " + sent.getKey() + " sent " + sent.getValue()
                        + " but actual " + actual);
            }
        }
        repositories.writeFile(path, content, originals, request.getProperties());
        response.setStatus(201);
    }
}
