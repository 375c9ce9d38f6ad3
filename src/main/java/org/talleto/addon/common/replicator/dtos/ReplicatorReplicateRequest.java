package org.talleto.addon.common.replicator.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ReplicatorReplicateRequest {

    /**
     * Explicit names override snake case, so existingVersionBlobInfo becomes existing_version_bi
     * and targetReplicatorUrl becomes url.
     */
    @JsonProperty("existing_version_bi")
    private String existingVersionBlobInfo;
    @JsonProperty("new_version_bi")
    private String newVersionBlobInfo;
    private String path;
    @JsonProperty("url")
    private String targetReplicatorUrl;
    @JsonProperty("target_version")
    private String targetVersion;

    public ReplicatorReplicateRequest(String path, String targetReplicatorUrl, String targetVersion) {
        this.path = path;
        this.targetReplicatorUrl = targetReplicatorUrl;
        this.targetVersion = targetVersion;

        // template placeholders for the blob infos
        this.existingVersionBlobInfo = "{existingVersionBlobInfo}";
        this.newVersionBlobInfo = "{newVersionBlobInfo}";
    }
}
