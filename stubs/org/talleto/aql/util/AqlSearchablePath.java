// Stand-in for the host server's searchable path: a repo, a folder path and a file name, each may hold
// the wildcards '*' and '?'.
package org.talleto.aql.util;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AqlSearchablePath {
    private String repo;
    /** Folder path inside the repo, "." for the repo root. */
    private String path;
    private String fileName;
}
