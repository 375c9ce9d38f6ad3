/*
 * Tests the repository search component over one shared generic repository, seeded once for the
 * class with six files, four of which carry property k. Searches by name pattern, depth and path
 * pattern, by property values with and without paging, by missing properties, and over children
 * and folder names are compared as sets of paths. Permission filtering is checked by switching the
 * logged-in user to a reader or to a user with no grant, then back to the admin.
 */
package org.talleto.addon.common.repomd.v2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jalrenor.repomd.DirectoryItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talleto.api.security.InMemorySecurityService;
import org.talleto.api.security.InMemorySecurityService.Perm;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.spring.StandInHost;

class ArtifactSearcherImplTest {

    static final ArtifactSearcherImpl finder = StandInHost.get().getBean(ArtifactSearcherImpl.class);
    static final InMemorySecurityService security = StandInHost.get().getBean(InMemorySecurityService.class);
    static final String REPO = "as-local";

    @BeforeAll
    static void setUp() {
        StandInHost.get().getBean(InMemoryRepositoryService.class).createLocal(REPO, RepoType.GENERIC);
        security.admin("as-admin");
        security.login("as-admin");
        ArtifactoryRepoService repo = StandInHost.get().getBean(ArtifactoryRepoService.class);
        // file -> value of property "k"
        Map.of("top.txt", "v1", "a/x.txt", "v2", "a/y.jar", "w", "a/b/z.txt", "v1", "a/c/q.txt", "-",
                "m/n/o/p.bin", "-")
                .forEach((path, value) -> {
                    repo.write(REPO, path, new ByteArrayInputStream(path.getBytes()));
                    // A value of - means the file is written but gets no k property.
                    if (!value.equals("-")) {
                        repo.attributeHandler().setAttribute(REPO, path, "k", value);
                    }
                });
        security.grant("as-reader", REPO, Perm.READ);
    }

    static Set<String> paths(Iterable<? extends DirectoryItem> items) {
        return StreamSupport.stream(items.spliterator(), false).map(DirectoryItem::getPath).collect(Collectors.toSet());
    }

    @Test
    void findByNameDepthAndPath() {
        // A null name pattern returns every file under a at any depth, but no folders.
        assertEquals(Set.of("a/x.txt", "a/y.jar", "a/b/z.txt", "a/c/q.txt"), paths(finder.findArtifacts(REPO, "a", null)));
        assertEquals(Set.of("a/x.txt", "a/b/z.txt", "a/c/q.txt"), paths(finder.findArtifacts(REPO, "a", "*.txt")));
        // The ? matches a single character.
        assertEquals(Set.of("a/x.txt"), paths(finder.findArtifacts(REPO, "a", "x.t?t")));
        // An empty path searches from the repository root.
        assertEquals(Set.of("a/y.jar"), paths(finder.findArtifacts(REPO, "", "y.jar")));
        // The depth argument limits which files are taken: with 1, only the root-level top.txt is
        // a *.txt match.
        assertEquals(Set.of("top.txt"), paths(finder.findArtifacts(REPO, "*.txt", 1, null)));
        assertEquals(Set.of("a/b/z.txt", "a/c/q.txt"), paths(finder.findArtifacts(REPO, null, 3, "a/*")));
        security.login("as-nobody");
        assertEquals(Set.of(), paths(finder.findArtifacts(REPO, "a", null)), "rows the caller can't read are dropped");
        security.login("as-admin");
    }

    @Test
    void findByProperties() {
        assertEquals(Set.of("top.txt", "a/b/z.txt"), paths(finder.findArtifactsWithProperties(REPO, Map.of("k", "v1"), null)));
        // Values take wildcards: v* matches v1 and v2 but not w.
        assertEquals(Set.of("top.txt", "a/x.txt", "a/b/z.txt"), paths(finder.findArtifactsWithProperties(REPO, Map.of("k", "v*"), null)));
        assertEquals(4, paths(finder.findArtifactsWithProperties(REPO, Map.of("k", "*"), null)).size());
        // A plain path takes only the files directly in it, so a/b/z.txt is not found under a.
        assertEquals(Set.of("a/x.txt", "a/y.jar"), paths(finder.findArtifactsWithProperties(REPO, Map.of("k", "*"), "a")));
        assertEquals(Set.of("a/b/z.txt"), paths(finder.findArtifactsWithProperties(REPO, Map.of("k", "*"), "a/*")));
        // Offset 0 with limit -1 returns every match. Offset 1 with limit 2 must then return the
        // second and third items of that same order.
        List<String> all = StreamSupport.stream(finder.findArtifactsWithPropertiesAndPaging(REPO, Map.of("k", "*"), null, 0, -1)
                .spliterator(), false).map(DirectoryItem::getPath).toList();
        assertEquals(all.subList(1, 3), StreamSupport.stream(finder.findArtifactsWithPropertiesAndPaging(REPO, Map.of("k", "*"), null, 1, 2)
                .spliterator(), false).map(DirectoryItem::getPath).toList());
        // Files without k at all, which are the two written with -.
        assertEquals(Set.of("a/c/q.txt", "m/n/o/p.bin"), paths(finder.findArtifactsWithNoMatchingProperties(REPO, Set.of("k"), null)));
        // Both files directly in a have k, so nothing is left to page over.
        assertEquals(Set.of(), paths(finder.findArtifactsWithNoMatchingPropertiesAndPaging(REPO, Set.of("k"), "a", 0, 5)));
        assertEquals(Set.of(), paths(finder.findArtifactsWithProperties("as-none", Map.of("k", "*"), null)));
    }

    @Test
    void childrenAndPatterns() {
        // Children are one level deep and include folders; the empty path lists the root.
        assertEquals(Set.of("a/x.txt", "a/y.jar", "a/b", "a/c"), paths(finder.findChildren(REPO, "a")));
        assertEquals(Set.of("top.txt", "a", "m"), paths(finder.findChildren(REPO, "")));
        security.login("as-reader");
        // Readable children skip folders, and the list is empty for a user with no grant.
        assertEquals(Set.of("a/x.txt", "a/y.jar"), paths(finder.findReadableChildrenFiles(REPO, "a")));
        security.login("as-nobody");
        assertEquals(Set.of(), paths(finder.findReadableChildrenFiles(REPO, "a")));
        security.login("as-admin");
        assertEquals(List.of("o"), finder.findChildFoldersNames(REPO, "m/*"));
        assertEquals(Set.of("a/b/z.txt"), Set.copyOf(finder.findArtifactsByPattern(REPO, "z.txt", "a/*")));
        // A path pattern without a wildcard, or a bare *, is rejected with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> finder.findChildFoldersNames(REPO, "a/b"));
        assertThrows(IllegalStateException.class, () -> finder.findArtifactsByPattern(REPO, "z.txt", "*"));
    }
}
