// Stand-in for the host server's file info: only the members this library calls.
package org.talleto.fs;

import org.talleto.resource.RepoResourceInfo;

public interface FileInfo extends ItemInfo, RepoResourceInfo {
}
