// Stand-in for the host server's reason of a resource that was not found: the HTTP status to report.
package org.talleto.resource;

public interface UnfoundRepoResourceReason {

    int getStatusCode();
}
