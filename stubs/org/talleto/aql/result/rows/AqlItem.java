// Stand-in for the host server's query result row of the "items" domain.
package org.talleto.aql.result.rows;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.talleto.aql.model.AqlItemTypeEnum;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AqlItem {
    private long nodeId;
    private String repo;
    /** Folder path inside the repo, "." for items at the repo root. */
    private String path;
    private String name;
    private AqlItemTypeEnum type;
    private int depth;
    private long size;
    private Date created;
    private Date modified;
    private Date updated;
    private String createdBy;
    private String modifiedBy;
    private String originalMd5;
    private String actualMd5;
    private String originalSha1;
    private String actualSha1;
    private String sha2;
}
