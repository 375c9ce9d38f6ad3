/*
 * Switches the current thread to system authentication for repository work and later switches it
 * back. setSystem stores the caller's Authentication in the RepoWorkContext under AUTH_KEY, and
 * unsetSystem restores it, so the two are meant to be called as a pair.
 */
package org.talleto.addon.common.repomd.v2;

import org.talleto.spring.InternalContextHelper;
import org.jalrenor.repomd.v2.RepoWorkContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class RepoWorkContextAuthenticationHelper {

    public static final String AUTH_KEY = "auth";

    public static void setSystem(RepoWorkContext repoWorkContext) {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        Authentication originalAuthentication = securityContext.getAuthentication();
        // The original Authentication is saved before authenticateAsSystem replaces it. In the
        // other order, the system identity would be stored and later restored.
        repoWorkContext.addParam(AUTH_KEY, originalAuthentication);
        InternalContextHelper.get().getSecurityService().authenticateAsSystem();
    }

    public static void unsetSystem(RepoWorkContext repoWorkContext) {
        Object authentication = repoWorkContext.getParam(AUTH_KEY);
        // If nothing is found under AUTH_KEY, the security context is left unchanged.
        if (authentication != null) {
            SecurityContextHolder.getContext().setAuthentication((Authentication) authentication);
        }
    }

}
