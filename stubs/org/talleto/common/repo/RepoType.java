// Stand-in for the host server's repository kind enum (local, remote, virtual, federated).
package org.talleto.common.repo;

public enum RepoType {
    LOCAL, REMOTE, VIRTUAL, FEDERATED
}
