/*
 * Drives BaseMerger through a test subclass over a virtual NPM repository. Its members mix
 * prioritised and plain repos, local and remote ones, a GENERIC repo and a blacked-out one. The
 * same setup then checks PriorityUtils grouping and sorting. KeyMerger records each repository
 * that merge is called on and reports that list as the merged response, so an assertion on the
 * result reads the exact visiting order. Repositories are created once in setUp and shared by both
 * tests, which only read them.
 */
package org.talleto.addon.common.merger;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.addon.common.utils.RepoPriority.*;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talleto.addon.common.repomd.v2.ArtifactoryRepoWorkContext;
import org.talleto.addon.common.utils.PriorityUtils;
import org.talleto.addon.common.utils.RepoPriority;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RealRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.spring.StandInHost;

class BaseMergerTest {

    static final InMemoryRepositoryService repos = StandInHost.get().getBean(InMemoryRepositoryService.class);

    /** Records the repositories it merges; succeeds on {@code succeeding}, fails on bm-fail. */
    static class KeyMerger extends BaseMerger<List<String>, String> {
        /**
         * Lists every repository that merge was called on, in call order; it serves as both the
         * merged result and the response body.
         */
        final List<String> tried = new ArrayList<>();
        final String succeeding;

        KeyMerger(boolean firstResult, boolean byPriority, String succeeding) {
            super(StandInHost.get().getBean(RepoService.class), repos, new ArtifactoryRepoWorkContext("bm-virtual"),
                    firstResult, byPriority);
            this.succeeding = succeeding;
        }

        @Override
        protected boolean merge(RealRepo<?, ?> repo) {
            tried.add(repo.getKey());
            if (repo.getKey().equals("bm-fail")) {
                // bm-fail throws so the tests can show that a failing repository is passed over
                // and merging carries on; bm-fail still appears in tried.
                throw new IllegalStateException("unreachable");
            }
            if (repo.getKey().equals(succeeding)) {
                // Shares the list instead of copying it, so repositories tried after the success
                // still show up in the result.
                mergedResult = tried;
                return true;
            }
            return false;
        }

        @Override
        protected Response getMergedResultAsResponse() {
            return Response.ok(tried).build();
        }

        @Override
        protected RepoType getRepoType() {
            return RepoType.NPM;
        }
    }

    @BeforeAll
    static void setUp() {
        // The setup covers each case the ordering depends on: prioritised and plain, local and
        // remote, a GENERIC repo that the NPM type must drop, and a blacked-out repo.
        repos.createLocal("bm-l1", RepoType.NPM);
        repos.createLocal("bm-fail", RepoType.NPM);
        repos.createLocal("bm-l2", RepoType.NPM).setPriorityResolution(true);
        repos.createLocal("bm-gen", RepoType.GENERIC).setPriorityResolution(true);
        repos.createLocal("bm-black", RepoType.NPM).setBlackedOut(true);
        repos.createRemote("bm-r1", "http://localhost/unused", RepoType.NPM);
        repos.createRemote("bm-r2", "http://localhost/unused", RepoType.NPM).setPriorityResolution(true);
        // Members are listed in mixed order, so the asserted orders come from the merger and not
        // from this list.
        repos.createVirtual("bm-virtual", RepoType.NPM, "bm-l1", "bm-r1", "bm-fail", "bm-l2", "bm-gen", "bm-black", "bm-r2");
    }

    static Object merged(KeyMerger merger) {
        return merger.getMergedResults().getEntity();
    }

    static List<String> keys(Collection<RealRepo> list) {
        return list.stream().map(Repo::getKey).toList();
    }

    @Test
    void mergesInPriorityOrder() {
        // Prioritised bm-l2 and bm-r2 run first, locals before remotes. Because one of them
        // succeeds, the non-prioritised group is never reached.
        assertEquals(List.of("bm-l2", "bm-r2"), merged(new KeyMerger(false, true, "bm-l2")));
        // With no success every eligible repo is tried: l2 and r2, then the plain locals l1 and
        // fail, then r1. The exception from fail does not stop the loop, and bm-gen and bm-black
        // never appear.
        assertEquals(List.of("bm-l2", "bm-r2", "bm-l1", "bm-fail", "bm-r1"), merged(new KeyMerger(false, true, null)));
        // firstResult stops right after the first success, bm-l1. Even without priority merging,
        // the prioritised pair is still visited first here.
        assertEquals(List.of("bm-l2", "bm-r2", "bm-l1"), merged(new KeyMerger(true, false, "bm-l1")));

        KeyMerger merger = new KeyMerger(false, false, null);
        merger.setLocalHandler("local");
        merger.setRemoteHandler("remote");
        // The handler is chosen by whether the repo is local or remote.
        assertEquals("local", merger.getHandlerByRealRepo((RealRepo<?, ?>) repos.localRepositoryByKey("bm-l1")));
        assertEquals("remote", merger.getHandlerByRealRepo(repos.remoteRepositoryByKey("bm-r1")));
        RepoWorkContext context = merger.createRepoWorkContextByRepo("bm-l1", Map.of("p", "v"));
        assertEquals(List.of("bm-l1", "v"), List.of(context.getRepoKey(), context.getParam("p")));
    }

    @Test
    void priorityUtils() {
        VirtualRepo virtual = repos.virtualRepositoryByKey("bm-virtual");
        // With true, repos are grouped by priority and by local or remote. bm-black is kept
        // because no filter is passed, and the NPM type drops bm-gen.
        Map<RepoPriority, List<RealRepo>> byType = PriorityUtils.resolveRepos(virtual, true, RepoType.NPM, ArrayList::new);
        assertEquals(List.of("bm-l1", "bm-fail", "bm-black"), keys(byType.get(NON_PRIORITISED_LOCAL)));
        assertEquals(List.of("bm-r2"), keys(byType.get(PRIORITISED_REMOTE)));
        // With false, locals and remotes share the REAL groups. The predicates keep only local
        // repos that are not blacked out, which removes bm-r1, bm-r2 and bm-black.
        Map<RepoPriority, List<RealRepo>> real = PriorityUtils.resolveRepos(virtual, false, RepoType.NPM, ArrayList::new,
                List.of(RealRepo::isLocal, r -> !r.isBlackedOut()));
        assertEquals(List.of("bm-l2"), keys(real.get(PRIORITISED_REAL)));
        assertEquals(List.of("bm-l1", "bm-fail"), keys(real.get(NON_PRIORITISED_REAL)));
        assertTrue(byType.get(PRIORITISED_REAL).isEmpty() && real.get(PRIORITISED_LOCAL).isEmpty());

        List<RealRepo> ordered = new ArrayList<>(real.get(NON_PRIORITISED_REAL));
        ordered.addAll(byType.get(PRIORITISED_REMOTE));
        ordered.addAll(real.get(PRIORITISED_REAL));
        // The input is l1, fail, r2, l2. Prioritised repos move to the front, and the stable sort
        // keeps the remaining relative order, giving r2, l2, l1, fail.
        ordered.sort(PriorityUtils.priorityReposFirstComparator());
        assertEquals(List.of("bm-r2", "bm-l2", "bm-l1", "bm-fail"), keys(ordered));

        assertEquals(List.of(PRIORITISED_REMOTE, NON_PRIORITISED_LOCAL), List.of(getRemote(true), getLocal(false)));
    }
}
