// Stand-in for the host server's resolved repository resource: only the members this library calls.
package org.talleto.fs;

public interface RepoResource {

    /** False when the resource was not found (or not accessible). */
    boolean isFound();

    long getSize();
}
