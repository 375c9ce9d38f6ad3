/*
 * Creates a local, a remote and a virtual generic repository and checks the helper's type
 * predicates, including the remote's cache key th-remote-cache. A cache counts as local-or-cache
 * but not as local or remote. A remote itself is not local-or-cache, and every predicate is false
 * for an unknown key.
 */
package org.talleto.addon.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.spring.StandInHost;

class DefaultAddonRepositoryTypeHelperTest {

    @Test
    void tellsRepositoryTypes() {
        InMemoryRepositoryService repos = StandInHost.get().getBean(InMemoryRepositoryService.class);
        repos.createLocal("th-local", RepoType.GENERIC);
        // Creating the remote is what provides the th-remote-cache key used below.
        repos.createRemote("th-remote", "http://localhost/unused", RepoType.GENERIC);
        repos.createVirtual("th-virtual", RepoType.GENERIC, "th-local");
        AddonRepositoryTypeHelper helper = StandInHost.get().getBean(DefaultAddonRepositoryTypeHelper.class);
        assertTrue(helper.isLocal("th-local"));
        assertFalse(helper.isLocal("th-remote-cache") || helper.isLocal("th-virtual"));
        assertTrue(helper.isLocalOrCache("th-local") && helper.isLocalOrCache("th-remote-cache"));
        assertFalse(helper.isLocalOrCache("th-remote"));
        assertTrue(helper.isRemote("th-remote"));
        assertFalse(helper.isRemote("th-remote-cache"));
        assertTrue(helper.isVirtual("th-virtual"));
        assertFalse(helper.isVirtual("th-local"));
        assertFalse(helper.isLocal("th-none") || helper.isLocalOrCache("th-none") || helper.isRemote("th-none")
                || helper.isVirtual("th-none"));
    }
}
