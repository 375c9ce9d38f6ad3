// Stand-in for the host server's security and authorization services: users, per-repository permissions
// and the current user, kept in Spring Security's SecurityContextHolder.
package org.talleto.api.security;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.talleto.repo.RepoPath;

/**
 * Setup API: {@link #grant}, {@link #admin}, {@link #login}. Without a login the caller is
 * {@value #ANONYMOUS}; the system user and admins may do everything. Permissions on a remote
 * repository also cover its "-cache" repository.
 */
@Component
public class InMemorySecurityService implements SecurityService, AuthorizationService {

    public static final String ANONYMOUS = "anonymous";
    public static final String SYSTEM = "_system_";

    public enum Perm { READ, DEPLOY, DELETE, ANNOTATE }

    private final Map<String, Map<String, Set<Perm>>> permissions = new ConcurrentHashMap<>();
    private final Set<String> admins = ConcurrentHashMap.newKeySet();

    /** Gives the user (created if new) the permissions on the repository. */
    public void grant(String user, String repoKey, Perm... perms) {
        permissions.computeIfAbsent(user, u -> new ConcurrentHashMap<>())
                .computeIfAbsent(repoKey, r -> EnumSet.noneOf(Perm.class)).addAll(List.of(perms));
    }

    /** Makes the user an administrator. */
    public void admin(String user) {
        admins.add(user);
    }

    /** Makes the user the current thread's caller; null logs out (anonymous). */
    public void login(String user) {
        SecurityContextHolder.getContext().setAuthentication(user == null ? null : token(user));
    }

    private static Authentication token(String user) {
        return new UsernamePasswordAuthenticationToken(user, null, List.of());
    }

    @Override
    public void authenticateAsSystem() {
        login(SYSTEM);
    }

    @Override
    public void doAsSystem(Runnable runnable) {
        Authentication caller = SecurityContextHolder.getContext().getAuthentication();
        authenticateAsSystem();
        try {
            runnable.run();
        } finally {
            SecurityContextHolder.getContext().setAuthentication(caller);
        }
    }

    @Override
    public <T> T callAsSystem(Callable<T> callable) throws Exception {
        Authentication caller = SecurityContextHolder.getContext().getAuthentication();
        authenticateAsSystem();
        try {
            return callable.call();
        } finally {
            SecurityContextHolder.getContext().setAuthentication(caller);
        }
    }

    @Override
    public String currentUsername() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth == null ? ANONYMOUS : auth.getName();
    }

    @Override
    public boolean isAnonymous() {
        return ANONYMOUS.equals(currentUsername());
    }

    private boolean can(Perm perm, RepoPath repoPath) {
        String user = currentUsername();
        if (SYSTEM.equals(user) || admins.contains(user)) {
            return true;
        }
        Map<String, Set<Perm>> byRepo = permissions.getOrDefault(user, Map.of());
        String key = repoPath.getRepoKey();
        return byRepo.getOrDefault(key, Set.of()).contains(perm)
                || byRepo.getOrDefault(key.replaceFirst("-cache$", ""), Set.of()).contains(perm);
    }

    @Override
    public boolean canRead(RepoPath repoPath) {
        return can(Perm.READ, repoPath);
    }

    @Override
    public boolean canDeploy(RepoPath repoPath) {
        return can(Perm.DEPLOY, repoPath);
    }

    @Override
    public boolean canDelete(RepoPath repoPath) {
        return can(Perm.DELETE, repoPath);
    }

    @Override
    public boolean canAnnotate(RepoPath repoPath) {
        return can(Perm.ANNOTATE, repoPath);
    }
}
