/*
 * Switches the current thread's security context to the system identity and back, keeping each
 * replaced authentication in a stack inside the work context's map. Each setSystem pushes the
 * current authentication and each unsetSystem pops the latest one, so nested pairs restore
 * identities in reverse order.
 */
package org.talleto.addon.common.repomd;

import java.util.LinkedList;

import org.talleto.spring.InternalContextHelper;
import org.jalrenor.repomd.WorkContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Helper to switch the security context to the System authentication, keeping the original authentication in the
 * WorkContext so it can be restored later
 *
 */
public class WorkContextAuthenticationHelper {
    public static final String AUTH_KEY = "auth";

    public static void setSystem(WorkContext workContext) {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        Authentication originalAuthentication = securityContext.getAuthentication();
        // The entry must already exist as a LinkedList, which ArtifactoryWorkContext's constructor
        // provides; otherwise the cast or the addFirst call fails.
        LinkedList<Authentication> authentications = (LinkedList<Authentication>) workContext.getContextMap().get(AUTH_KEY);
        // The caller's identity is saved before authenticating as system so that it is not lost; a
        // null authentication is stored as well.
        authentications.addFirst(originalAuthentication);
        InternalContextHelper.get().getSecurityService().authenticateAsSystem();
    }

    public static void unsetSystem(WorkContext workContext) {
        LinkedList<Authentication> authentications = (LinkedList<Authentication>) workContext.getContextMap().get(AUTH_KEY);
        // With nothing saved, the call leaves the current system authentication in place.
        if (authentications.size() > 0) {
            SecurityContextHolder.getContext().setAuthentication(authentications.removeFirst());
        }
    }
}
