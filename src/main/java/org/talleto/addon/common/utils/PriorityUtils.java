package org.talleto.addon.common.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RealRepo;
import org.talleto.repo.virtual.VirtualRepo;

@UtilityClass
public class PriorityUtils<T extends RealRepo> {

    /**
     * Returns 0 for repos with equal priority, so a stable sort keeps their input order. For
     * example, [A, B*, C, D*] with * marking priority sorts to [B*, D*, A, C].
     */
    private static final Comparator<RealRepo> PRIORITY_REPOS_FIRST = (repo1, repo2) -> repo1.isPriorityResolution() == repo2.isPriorityResolution() ? 0 :
            repo1.isPriorityResolution() ?-1:1;

    /**
     * Resolve repos of some packageType by their prioritised status from the given virtual repo, using the given
     * collectionSupplier.
     * The returned collection per prior-status will simultaneously apply all predicates in the predicate-chain, if any
     */
    public static <C extends Collection<RealRepo>> Map<RepoPriority, C> resolveRepos(VirtualRepo virtualRepo,
            boolean byType, RepoType repoType, Supplier<C> orderedCollectionSupplier, List<Predicate<RealRepo>> predicateChain) {

        // Local and federated repos come before remote ones. An ordered supplier keeps that order
        // inside each group.
        Map<RepoPriority, C> repoByPriority = Stream.of(virtualRepo.getResolvedLocalAndFederatedRepos(),
                        virtualRepo.getResolvedRemoteRepos())
                        .flatMap(Set::stream)
                        .map(l -> (RealRepo) l)
                        .filter(repo -> repoType.equals(repo.getRepoConfig().getPackageType()))
                        .filter(predicateChain.stream().reduce(x -> true, Predicate::and))
                        .collect(
                                Collectors.groupingBy(repo -> repoByPriority(byType, repo),
                                        Collectors.toCollection(orderedCollectionSupplier)
                                )
                        );

        // Every enum key gets a collection, so lookups never return null. When byType is false,
        // the four local/remote keys are still present but empty.
        EnumSet.allOf(RepoPriority.class).forEach(
                priorityType -> repoByPriority.computeIfAbsent(priorityType,
                        k -> orderedCollectionSupplier.get())
        );
        return repoByPriority;
    }

    /**
     * Resolve repos of some packageType by their prioritised status from the given virtual repo, using the given
     * collectionSupplier
     */
    public static <C extends Collection<RealRepo>> Map<RepoPriority, C> resolveRepos(VirtualRepo virtualRepo,
            boolean byType, RepoType repoType, Supplier<C> orderedCollectionSupplier) {

        return resolveRepos(virtualRepo, byType, repoType, orderedCollectionSupplier, Collections.emptyList());
    }

    /**
     * A comparator which yields an order with these features in mind:
     * 1. Prioritised repos are first
     * 2. Regardless of order, the virtual's order is respected (that is, the output list's representing the result of
     * the comparator is of the same order as the re that was fed to it, plus priority)
     */
    public static Comparator<RealRepo> priorityReposFirstComparator() {
        return PRIORITY_REPOS_FIRST;
    }

    private static RepoPriority repoByPriority(boolean byType, RealRepo repo) {
        // byType splits by priority and local versus remote. Otherwise only priority counts,
        // giving the _REAL values.
        return byType
                ? RepoPriority.valueOf(repo.isPriorityResolution(), repo.isLocal())
                : RepoPriority.valueOf(repo.isPriorityResolution());
    }

}
