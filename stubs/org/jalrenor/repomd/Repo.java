// Stand-in for the host server's repository-metadata repository contract: only the members this library
// implements and calls.
package org.jalrenor.repomd;

import com.google.common.collect.Multimap;

import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.repomd.v2.ArtifactSearcher;
import org.talleto.api.common.MoveMultiStatusHolder;

/**
 * One repository as seen by a layout, with paths relative to the repository root.
 *
 * @param <C> the work context type the repository was created with
 */
public interface Repo<C extends WorkContext> {

    String getId();

    C getWorkContext();

    Artifact artifact(String relPath);

    Optional<InputStream> artifactStream(String artifactPath);

    Iterable<Artifact> findArtifacts(Map<String, String> properties);

    Iterable<Artifact> findArtifactsByAnyProperty(Map<String, String> properties);

    Iterable<Artifact> findArtifacts(String filePath, String fileName);

    void notifyOnSuccessfulPackageUpload(PackageType packageType, String packageName, String version);

    ArtifactSearcher finder();

    Iterable<DirectoryItem> children(String folderPath);

    Set<Artifact> readableChildrenFilesOnly(String folderPath);

    InputStream read(String relPath);

    void write(String relPath, InputStream in);

    boolean delete(String relPath);

    Response download(DownloadContext downloadContext);

    Response upload(UploadContext context);

    boolean copy(String fromRelPath, String toRelPath);

    MoveMultiStatusHolder copy(String pathToCopy, String targetPath, String targetRepo);

    boolean move(String fromRelPath, String toRelPath);

    String getAttribute(String relPath, String key);

    Map<String, String> getAttributesByKeys(String relPath, Set<String> keys);

    Set<?> getAttributes(String relPath, String key);

    void setAttribute(String relPath, String key, Object value);

    void setAttributes(String relPath, String key, Object... values);

    void addAttribute(String relPath, String key, Object... values);

    void removeAttribute(String relPath, String key, Object... values);

    void setAttributes(String relPath, Map<String, String> keyValue);

    void setAttributes(String relPath, Multimap<String, String> properties);

    void setProperties(String path, Multimap<String, String> properties);

    boolean exists(String path);

    boolean canRead(String path);

    boolean canWrite(String path);

    boolean canDelete(String path);

    boolean canAnnotate(String path);

    void indexPackageInMetadataServiceAsync(Artifact indexedArtifact, Multimap<String, String> properties);

    void indexPackageInMetadataServiceAsync(Artifact indexedArtifact, Map<String, String> properties);
}
