// Stand-in for the host server's repository-metadata repository service (v2): only the members this library
// implements.
package org.jalrenor.repomd.v2;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Optional;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.UploadContext;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.model.RepoConfig;

/**
 * Repository operations addressed by repository key and path.
 */
public interface RepoService {

    RepoConfig repoConfig(String repoKey);

    Artifact artifact(String repoKey, String path);

    Optional<InputStream> artifactStream(String repoKey, String path);

    InputStream read(String repoKey, String path);

    InputStream readRemote(String repoKey, String path, String alternativeUrl);

    void write(String repoKey, String path, InputStream in);

    boolean delete(String repoKey, String path);

    Response download(DownloadContext downloadContext);

    Response upload(UploadContext context);

    boolean copy(String repoKey, String from, String to);

    MoveMultiStatusHolder copy(String fromRepoKey, String from, String toRepoKey, String to);

    boolean move(String repoKey, String from, String to);

    boolean atomicMove(String repoKey, String from, String to);

    boolean exists(String repoKey, String path);

    Response existsRemote(String repoKey, String path, String alternativeUrl);

    CloseableHttpResponse executeGet(String repoKey, String url) throws IOException;

    String remoteRepoUrl(String repoKey);

    ArtifactSearcher finder();

    AttributeHandler attributeHandler();

    PermissionHandler permissionHandler();

    GitHandler gitHandler();

    URI signedUrl(String serverUrl, String path, String internalRepoKey, String repoKey);

    String encryptString(String content);

    String decryptString(String content);
}
