/*
 * Checks FileFinderService lookups of a file name within a repository for a given user, with an
 * optional per-user cache of found paths. setUp creates one local and one remote Maven repository
 * with files and grants read access to one user. The tests log in that user or a stranger because
 * the outcome depends on permissions. The first test walks the cache cases in order, and each step
 * relies on the entry left by the step before.
 */
package org.talleto.addon.common.path;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talleto.addon.common.UserReadableFilesCache;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.InMemorySecurityService;
import org.talleto.api.security.InMemorySecurityService.Perm;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.spring.StandInHost;

class FileFinderServiceImplTest {

    static final FileFinderService finder = StandInHost.get().getBean(FileFinderService.class);
    static final InMemorySecurityService security = StandInHost.get().getBean(InMemorySecurityService.class);
    /**
     * The only lib.jar in ff-local, expected whenever the finder has to search instead of using
     * the cache.
     */
    static final RepoPath found = RepoPathFactory.create("ff-local", "x/lib.jar");

    @BeforeAll
    static void setUp() {
        InMemoryRepositoryService repos = StandInHost.get().getBean(InMemoryRepositoryService.class);
        repos.createLocal("ff-local", RepoType.MAVEN);
        repos.createRemote("ff-remote", "http://localhost/unused", RepoType.MAVEN);
        for (String p : List.of("ff-local/x/lib.jar", "ff-local/z/other.jar", "ff-remote-cache/y/lib.jar")) {
            // The remote's file is written under ff-remote-cache, so remote lookups are answered
            // from that repository.
            repos.writeFile(RepoPathFactory.create(p), new byte[1], Map.of(), null);
        }
        // Only ff-reader is granted read access; ff-stranger in the second test has none.
        security.grant("ff-reader", "ff-local", Perm.READ);
        security.grant("ff-reader", "ff-remote", Perm.READ);
    }

    @AfterAll
    static void logOut() {
        // Clears the login so the user set by these tests does not remain current afterwards.
        security.login(null);
    }

    @Test
    void findsByQueryOrCache() {
        security.login("ff-reader");
        UserReadableFilesCache cache = new UserReadableFilesCache();
        assertEquals(found, finder.findFile("ff-local", "lib.jar", "ff-reader", cache));
        // A successful search stores the relative path, keyed by repo, file name and user.
        assertEquals("x/lib.jar", cache.get("ff-local", "lib.jar", "ff-reader"));

        cache.put("lib.jar", RepoPathFactory.create("ff-local", "z/other.jar"), "ff-reader");
        // A cached path to an existing file is returned as is, even under a different name, which
        // shows the cache is consulted before any search.
        assertEquals("z/other.jar", finder.findFile("ff-local", "lib.jar", "ff-reader", cache).getPath());

        cache.put("lib.jar", RepoPathFactory.create("ff-local", "gone/lib.jar"), "ff-reader");
        // A cached path to a missing file is ignored; the finder searches again and overwrites the
        // entry with x/lib.jar.
        assertEquals(found, finder.findFile("ff-local", "lib.jar", "ff-reader", cache));
        assertEquals("x/lib.jar", cache.get("ff-local", "lib.jar", "ff-reader"));

        assertEquals(RepoPathFactory.create("ff-remote-cache", "y/lib.jar"),
                finder.findFile("ff-remote", "lib.jar", "ff-reader", cache));
        // For the remote, the entry is stored under ff-remote-cache, not ff-remote.
        assertEquals("y/lib.jar", cache.get("ff-remote-cache", "lib.jar", "ff-reader"));
        assertNull(finder.findFile("ff-local", "none.jar", "ff-reader", cache));
    }

    @Test
    void unreadableIsForbiddenUnlessHidden() {
        security.login("ff-stranger");
        assertThrows(ForbiddenException.class, () -> finder.findFile("ff-local", "lib.jar", "ff-stranger", null));
        hideUnauthorized(true);
        try {
            // With unauthorized resources hidden, the same lookup returns null instead of
            // throwing. The finally block restores the setting.
            assertNull(finder.findFile("ff-local", "lib.jar", "ff-stranger", null));
        } finally {
            hideUnauthorized(false);
        }
    }

    static void hideUnauthorized(boolean hide) {
        CentralConfigService config = StandInHost.get().getBean(CentralConfigService.class);
        MutableCentralConfigDescriptor descriptor = config.getMutableDescriptor();
        descriptor.getSecurity().setHideUnauthorizedResources(hide);
        config.saveEditedDescriptorAndReload(descriptor);
    }
}
