/*
 * Exercises the per-repository artifact service against an in-memory host: reading, searching,
 * permissions, attributes, copy and move, upload and download, metadata indexing and the user
 * switches of the work context. Each test gets a repository of its own, named from a static
 * counter and seeded in setUp with three files whose content is their own path, and runs logged in
 * as an admin. The repository, security and indexing beans are shared host singletons. Tests
 * therefore log users in and out through the security bean and read shared lists only from their
 * size before the call.
 */
package org.talleto.addon.common.repomd;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DirectoryItem;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.PackageType;
import org.jalrenor.repomd.UploadContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talleto.addon.onboarding.StandInOnBoardingAddon;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.InMemorySecurityService;
import org.talleto.api.security.InMemorySecurityService.Perm;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.metadata.service.indexer.InMemoryMetadataServiceIndexHandler;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.spring.StandInHost;

class ArtifactoryServiceTest {

    static final InMemoryRepositoryService repos = StandInHost.get().getBean(InMemoryRepositoryService.class);
    static final InMemorySecurityService security = StandInHost.get().getBean(InMemorySecurityService.class);
    /**
     * Incremented before each test, so keys run as-local-1, as-local-2 and so on, and no test sees
     * another test's files.
     */
    static int n;
    String key;
    ArtifactoryService<ArtifactoryWorkContext> service;

    @BeforeEach
    void setUp() {
        security.admin("as-admin");
        security.login("as-admin");
        key = "as-local-" + ++n;
        repos.createLocal(key, RepoType.GENERIC);
        service = on(key);
        for (String path : List.of("a/b/one.txt", "a/b/c/two.txt", "a/x.bin")) {
            // Each file's bytes are its own path, which the later reads compare against.
            service.write(path, new ByteArrayInputStream(path.getBytes(UTF_8)));
        }
    }

    @AfterAll
    static void logOut() {
        // Logging in as null clears the user left by the last test, since the security bean
        // outlives this class.
        security.login(null);
    }

    static ArtifactoryService<ArtifactoryWorkContext> on(String repoKey) {
        return new ArtifactoryService<>(new ArtifactoryWorkContext(), repoKey);
    }

    static List<String> paths(Iterable<? extends DirectoryItem> items) {
        return StreamSupport.stream(items.spliterator(), false).map(DirectoryItem::getPath).sorted().toList();
    }

    @Test
    void readsFindsAndChecksPermissions() throws Exception {
        // The constructor registers the service as the work context's repository, hence the
        // identity check.
        var built = new ArtifactoryService<>(new PackageWorkContext(RepoPathFactory.create(key, "a")), key);
        assertSame(built, built.getWorkContext().getRepo());
        assertEquals("a/b/one.txt", service.artifact("a/b/one.txt").getPath());
        assertEquals("a/x.bin", new String(service.artifactStream("a/x.bin").get().readAllBytes(), UTF_8));
        assertEquals("a/b/c/two.txt", new String(service.read("a/b/c/two.txt").readAllBytes(), UTF_8));
        // A missing path makes read throw rather than return null or an empty stream.
        assertThrows(IllegalStateException.class, () -> service.read("a/none"));
        // Search is recursive: *.txt under a/b also finds the file in a/b/c.
        assertEquals(List.of("a/b/c/two.txt", "a/b/one.txt"), paths(service.findArtifacts("a/b", "*.txt")));
        assertEquals(List.of("a/b/one.txt"), paths(service.findArtifacts("a/b", "one.txt")));
        // A blank path and a null pattern search the whole repository.
        assertEquals(List.of("a/b/c/two.txt", "a/b/one.txt", "a/x.bin"), paths(service.findArtifacts(" ", null)));
        // Children are one level deep and include folders; the files-only variant drops a/b.
        assertEquals(List.of("a/b", "a/x.bin"), paths(service.children("a")));
        assertEquals(List.of("a/x.bin"), paths(service.readableChildrenFilesOnly("a")));
        assertTrue(service.exists("a/b") && !service.exists("a/none"));
        security.grant("as-reader", key, Perm.READ);
        security.login("as-reader");
        assertTrue(service.canRead("a/x.bin"));
        // READ alone grants no write, delete or annotate.
        assertFalse(service.canWrite("a/x.bin") || service.canDelete("a/x.bin") || service.canAnnotate("a/x.bin"));
        security.login("as-admin");
        assertTrue(service.canWrite("a/y.bin") && service.canDelete("a/x.bin") && service.canAnnotate("a/x.bin"));
        // A path containing .. is refused for writing, even for the admin.
        assertFalse(service.canWrite("a/../y.bin"));
    }

    @Test
    void attributesAndPropertySearch() {
        service.setAttributes("a/x.bin", "k", "v1", "v2");
        service.setAttribute("a/b/one.txt", "k", "v3");
        service.addAttribute("a/b/one.txt", "m", "x", "y", "z");
        // Removing with a value takes out only that value, leaving x and z under m.
        service.removeAttribute("a/b/one.txt", "m", "y");
        assertEquals(Set.of("v1", "v2"), service.getAttributes("a/x.bin", "k"));
        assertEquals(Set.of("x", "z"), service.getAttributes("a/b/one.txt", "m"));
        assertEquals("v3", service.getAttribute("a/b/one.txt", "k"));
        Map<String, String> byKeys = service.getAttributesByKeys("a/b/one.txt", Set.of("k", "none"));
        assertEquals("v3", byKeys.get("k"));
        // Keys with no attribute still appear in the result, mapped to null.
        assertTrue(byKeys.containsKey("none") && byKeys.get("none") == null);
        // A property query matches when any stored value equals the wanted one: a/x.bin holds both
        // v1 and v2.
        assertEquals(List.of("a/x.bin"), paths(service.findArtifacts(Map.of("k", "v2"))));
        // Any-property search is an OR: k=v1 finds a/x.bin and m=z finds one.txt.
        assertEquals(List.of("a/b/one.txt", "a/x.bin"),
                paths(service.findArtifactsByAnyProperty(Map.of("k", "v1", "m", "z"))));

        // Setting from a map or a multimap replaces the earlier values of those keys.
        service.setAttributes("a/x.bin", Map.of("k", "w"));
        service.setAttributes("a/b/one.txt", ImmutableMultimap.of("m", "p", "m", "q"));
        assertEquals(Set.of("w"), service.getAttributes("a/x.bin", "k"));
        assertEquals(Set.of("p", "q"), service.getAttributes("a/b/one.txt", "m"));

        // A blacked-out repository and an unknown key both give empty results, even for an empty
        // query or a wildcard value.
        repos.createLocal(key + "-black", RepoType.GENERIC).setBlackedOut(true);
        for (String other : List.of(key + "-black", "as-unknown")) {
            assertFalse(on(other).findArtifacts(Map.of()).iterator().hasNext());
            assertFalse(on(other).findArtifactsByAnyProperty(Map.of("k", "*")).iterator().hasNext());
        }
    }

    @Test
    void copyMoveAndDelete() {
        String other = key + "-other";
        repos.createLocal(other, RepoType.GENERIC);
        // The virtual repository lists the other repository first, then this test's local one.
        repos.createVirtual(key + "-virtual", RepoType.GENERIC, other, key);
        assertTrue(service.copy("a/x.bin", "copy/x.bin"));
        // Copying to another repository returns a status object instead of a boolean.
        assertFalse(service.copy("a/x.bin", "copy/y.bin", other).isError());
        assertTrue(service.move("a/b", "moved"));
        assertTrue(service.exists("moved/c/two.txt") && !service.exists("a/b"));
        assertTrue(service.delete("copy/x.bin"));
        // A second delete of the same path reports false.
        assertFalse(service.delete("copy/x.bin"));
        // Deleting through the virtual repository removes the file from the local repository that
        // holds it.
        assertTrue(on(key + "-virtual").delete("a/x.bin"));
        assertFalse(service.exists("a/x.bin"));
        assertTrue(on(other).exists("copy/y.bin"));

        // Instantiated as an anonymous subclass over this test's repository.
        CanonicalMoveService<ArtifactoryWorkContext> canonical =
                new CanonicalMoveService<>(new ArtifactoryWorkContext(), key) {};
        assertTrue(canonical.move("moved/one.txt", "top/one.txt"));
        // After the previous move only moved/c/two.txt is left, and the wildcard move puts it
        // straight into flat, dropping the c folder.
        assertTrue(canonical.move("moved/*", "flat"));
        assertEquals(List.of("flat/two.txt"), paths(service.findArtifacts("flat", null)));
    }

    @Test
    void downloadAndUpload() throws Exception {
        UploadContext upload = UploadContext.builder().path("up/f.txt").content(new ByteArrayInputStream("hi".getBytes(UTF_8)))
                .attributes(ImmutableSetMultimap.of("p", "1")).sha1("c22b5f9178342609428d6f51b2c5af4c0bde6a42").build();
        // The first upload gets 201. The same context with new content but the same checksum then
        // gets 409.
        assertEquals(201, service.upload(upload).getStatus());
        assertEquals("1", service.getAttribute("up/f.txt", "p"));
        upload.setContent(new ByteArrayInputStream("other".getBytes(UTF_8)));
        assertEquals(409, service.upload(upload).getStatus());

        DownloadContext download = DownloadContext.builder().path("up/f.txt").build();
        // Without the disable-redirect request header the download throws; with it, the entity is
        // the raw bytes.
        assertThrows(IllegalStateException.class, () -> service.download(download));
        download.getRequestHeaders().put("artifactory.disableRedirect", "true");
        assertArrayEquals("hi".getBytes(UTF_8), (byte[]) service.download(download).getEntity());
    }

    @Test
    void indexesAndNotifies() {
        List<InMemoryMetadataServiceIndexHandler.Indexed> indexed =
                StandInHost.get().getBean(InMemoryMetadataServiceIndexHandler.class).getIndexed();
        // The indexed list is shared by the host, so only entries added after this size are
        // checked.
        int before = indexed.size();
        service.indexPackageInMetadataServiceAsync(service.artifact("a/x.bin"), Map.of("name", "x"));
        // An artifact given only as a path is enough to index.
        Artifact byPath = () -> "a/b/one.txt";
        service.indexPackageInMetadataServiceAsync(byPath, ImmutableMultimap.of("name", "one"));
        // A null artifact adds nothing, so only two new entries are expected.
        service.indexPackageInMetadataServiceAsync(null, Map.<String, String>of());
        // Each entry reads as repoKey/path=name, for example <key>/a/x.bin=x.
        assertEquals(List.of(key + "/a/x.bin=x", key + "/a/b/one.txt=one"), indexed.subList(before, indexed.size())
                .stream().map(i -> i.itemInfo().getRepoPath().toPath() + "=" + i.properties().getFirst("name"))
                .toList());

        service.notifyOnSuccessfulPackageUpload(PackageType.NPM, "pkg", "1.0");
        // The onboarding bean records each upload as package type, repo key, name and version
        // separated by spaces.
        assertTrue(StandInHost.get().getBean(StandInOnBoardingAddon.class).uploads.contains("NPM " + key + " pkg 1.0"));
    }

    @Test
    void workContextAndHelpers() {
        ArtifactoryWorkContext context = new ArtifactoryWorkContext();
        // A fresh context has no repository set, so getRepo throws.
        assertThrows(NullPointerException.class, context::getRepo);
        security.login("as-first");
        context.setSystem();
        assertEquals(InMemorySecurityService.SYSTEM, security.currentUsername());
        security.login("as-second");
        // setSystem nests: each call saves the current user and each unsetSystem restores the most
        // recently saved one. So as-second comes back first, then as-first, and the third
        // unsetSystem finds nothing saved and leaves as-first logged in.
        context.setSystem();
        context.unsetSystem();
        assertEquals("as-second", security.currentUsername());
        context.unsetSystem();
        context.unsetSystem();
        assertEquals("as-first", security.currentUsername());

        security.login("as-admin");
        UploadContext upload = UploadContext.builder().path("t/f").content(new ByteArrayInputStream(new byte[1])).build();
        // The helper runs the given upload function inside a transaction and returns its response.
        assertEquals(201, StandInHost.get().getBean(ArtifactoryServiceInTransactionHelper.class)
                .uploadInTransaction(service::upload, upload).getStatus());
        assertTrue(service.exists("t/f"));

        RepoPath path = RepoPathFactory.create(key, "a/x.bin");
        FileInfo info = (FileInfo) repos.getItemInfo(path);
        // For a stored file info, the artifact's SHA-256 is the file's sha2.
        assertEquals(info.getSha2(), new ArtifactoryArtifact(info).getSha256());
        StandInHost.get().getBean(PropertiesService.class).addProperties(path, "sha256", Set.of("fromProp"), true);
        // For a file info built from the path alone, the value comes from the sha256 property
        // added just before.
        assertEquals("fromProp", new ArtifactoryArtifact(new FileInfoImpl(path)).getSha256());
        // Equality follows the repo path alone, and an ArtifactoryArtifact for the same path is
        // still not equal.
        assertEquals(new PathUniqueArtifact(path), new PathUniqueArtifact(RepoPathFactory.create(key, "a/x.bin")));
        assertNotEquals(new PathUniqueArtifact(path), new PathUniqueArtifact(RepoPathFactory.create("as-other", "a/x.bin")));
        assertNotEquals(new PathUniqueArtifact(path), new ArtifactoryArtifact(new FileInfoImpl(path)));
        ArtifactoryRepoResourceInfoArtifact resource = new ArtifactoryRepoResourceInfoArtifact(info);
        // Length 7 is the byte count of the content a/x.bin written in setUp.
        assertEquals(List.of(key, "a/x.bin", "x.bin", 7L, info.getSha1(), info.getSha2()), List.of(resource.getRepoId(),
                resource.getPath(), resource.getName(), resource.getLength(), resource.getSha1(), resource.getSha256()));
    }
}
