/*
 * Checks that PermissionHandlerImpl answers read, write, delete and annotate questions from grants
 * in InMemorySecurityService for a freshly created local repository. The handler is fetched once
 * while the logged-in user changes between checks, so each answer must follow the current login
 * and not the user present when the handler was obtained.
 */
package org.talleto.addon.common.repomd.v2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.talleto.api.security.InMemorySecurityService;
import org.talleto.api.security.InMemorySecurityService.Perm;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.spring.StandInHost;

class PermissionHandlerImplTest {

    @Test
    void permissions() {
        StandInHost.get().getBean(InMemoryRepositoryService.class).createLocal("ph-local", RepoType.GENERIC);
        InMemorySecurityService security = StandInHost.get().getBean(InMemorySecurityService.class);
        PermissionHandlerImpl handler = StandInHost.get().getBean(PermissionHandlerImpl.class);
        security.grant("ph-reader", "ph-local", Perm.READ);
        // The writer has no READ grant, which is why reading is denied to it below. One permission
        // is never implied by another.
        security.grant("ph-writer", "ph-local", Perm.DEPLOY, Perm.DELETE, Perm.ANNOTATE);

        security.login("ph-reader");
        assertEquals("ph-reader", handler.getCurrentUserName());
        assertFalse(handler.isAnonymous());
        assertTrue(handler.canRead("ph-local", "a.txt"));
        assertFalse(handler.canWrite("ph-local", "a.txt"));
        assertFalse(handler.canDelete("ph-local", "a.txt"));
        assertFalse(handler.canAnnotate("ph-local", "a.txt"));

        security.login("ph-writer");
        assertFalse(handler.canRead("ph-local", "a.txt"));
        assertTrue(handler.canWrite("ph-local", "a.txt"));
        // Same user and grants as the line above; only the path differs, and a path with a ".."
        // segment is refused.
        assertFalse(handler.canWrite("ph-local", "a/../b.txt"), "an invalid path is denied");
        assertTrue(handler.canDelete("ph-local", "a.txt"));
        assertTrue(handler.canAnnotate("ph-local", "a.txt"));

        // Logging in with null makes the session anonymous. The handler then reports the ANONYMOUS
        // constant as the user name.
        security.login(null);
        assertTrue(handler.isAnonymous());
        assertEquals(InMemorySecurityService.ANONYMOUS, handler.getCurrentUserName());
    }
}
