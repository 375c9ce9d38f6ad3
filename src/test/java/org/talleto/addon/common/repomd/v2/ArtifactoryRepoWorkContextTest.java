/*
 * Checks the repository work context used by the v2 service: its temp directory, switching the
 * current user to the system user and back, and copying the context to another repository key. The
 * security bean is shared, so each test logs in its own user and compares the current username
 * after each switch.
 */
package org.talleto.addon.common.repomd.v2;

import static org.junit.jupiter.api.Assertions.*;

import org.jalrenor.repomd.v2.RepoWorkContext;
import org.junit.jupiter.api.Test;
import org.talleto.api.security.InMemorySecurityService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.spring.StandInHost;

class ArtifactoryRepoWorkContextTest {

    @Test
    void systemSwitchesAndCopy() throws Exception {
        InMemorySecurityService security = StandInHost.get().getBean(InMemorySecurityService.class);
        security.login("wc-user");
        ArtifactoryRepoWorkContext context = new ArtifactoryRepoWorkContext("wc-repo", "some/path");
        assertEquals(ArtifactoryHome.get().getTempWorkDir().toPath(), context.getTempDirectory());

        context.setSystem();
        assertEquals(InMemorySecurityService.SYSTEM, security.currentUsername());
        context.unsetSystem();
        assertEquals("wc-user", security.currentUsername());

        // doAsSystem and callAsSystem run as the system user only for the call, then hand the user
        // back to wc-user.
        context.doAsSystem(() -> assertEquals(InMemorySecurityService.SYSTEM, security.currentUsername()));
        assertEquals("wc-user", security.currentUsername());
        assertEquals(InMemorySecurityService.SYSTEM, context.callAsSystem(security::currentUsername));
        assertEquals("wc-user", security.currentUsername());
        // callAsSystem restores the caller even when the callable throws, and rethrows the same
        // exception.
        assertThrows(IllegalArgumentException.class, () -> context.callAsSystem(() -> {
            throw new IllegalArgumentException();
        }));
        assertEquals("wc-user", security.currentUsername());

        context.addParam("p", "v");
        // The copy keeps the context path and the params, and shares the very same auth object.
        RepoWorkContext copy = context.copyWithRepoKey("wc-other");
        assertEquals("wc-other", copy.getRepoKey());
        assertEquals("some/path", ((ArtifactoryRepoWorkContext) copy).getContextPath());
        assertEquals("v", copy.getParam("p"));
        assertSame(context.getParam(RepoWorkContextAuthenticationHelper.AUTH_KEY),
                copy.getParam(RepoWorkContextAuthenticationHelper.AUTH_KEY));
    }

    @Test
    void unsetSystemOnNewContextLeavesCallerUnchanged() {
        InMemorySecurityService security = StandInHost.get().getBean(InMemorySecurityService.class);
        security.login("wc-fresh-user");
        // With no earlier setSystem there is nothing to restore, so the caller stays logged in.
        new ArtifactoryRepoWorkContext("wc-fresh-repo").unsetSystem();
        assertEquals("wc-fresh-user", security.currentUsername());
    }
}
