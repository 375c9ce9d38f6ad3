/*
 * Request body for a replication: blob info for the existing and new versions, a path, a target
 * URL and a target version.
 */
package org.talleto.addon.common.replicator.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ReplicatorReplicateRequest {

    /**
     * Explicit names override snake_case, so these fields travel as existing_version_bi,
     * new_version_bi and url.
     */
    @JsonProperty("existing_version_bi")
    private ReplicatorBlobInfo existingVersionBlobInfo;
    @JsonProperty("new_version_bi")
    private ReplicatorBlobInfo newVersionBlobInfo;
    private String path;
    @JsonProperty("url")
    private String targetReplicatorUrl;
    @JsonProperty("target_version")
    private String targetVersion;

    /**
     * Sets every field except targetVersion, which stays null until its setter is called.
     */
    public ReplicatorReplicateRequest(ReplicatorBlobInfo existingVersionBlobInfo, ReplicatorBlobInfo newVersionBlobInfo,
            String path, String targetReplicatorUrl) {
        this.path = path;
        this.targetReplicatorUrl = targetReplicatorUrl;
        this.existingVersionBlobInfo = existingVersionBlobInfo;
        this.newVersionBlobInfo = newVersionBlobInfo;
    }
}
