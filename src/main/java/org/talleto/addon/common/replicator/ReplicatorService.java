/*
 * Declares the replicator operations: computing blob info, replicating a blob to a target
 * replicator, looking up another server's replicator URL, and storing registration details whose
 * external URL getExternalUrl returns.
 */
package org.talleto.addon.common.replicator;

import org.talleto.addon.common.replicator.dtos.ReplicatorBlobInfo;
import org.talleto.addon.replicator.ReplicatorDetails;
import org.talleto.addon.replicator.ReplicatorRegistrationRequest;
import org.talleto.spring.ReloadableBean;

public interface ReplicatorService extends ReloadableBean {

    void replicate(ReplicatorBlobInfo existingVersionBlobInfo, ReplicatorBlobInfo newVersionBlobInfo, String destPath,
                   String targetReplicatorUrl, String auth, String delegateToken);

    ReplicatorBlobInfo calcBlobInfo(String sha256, String mimeType, String auth);

    String fetchRemoteReplicatorUrl(String remoteArtifactorBaseUrl, String authToken);

    ReplicatorDetails register(ReplicatorRegistrationRequest registrationRequest);

    String getExternalUrl();
}
