/*
 * Tests the cross-repository service, which takes the repository key on each call, against local,
 * virtual and remote repositories set up once for the class. A throwaway HTTP server on a free
 * local port plays the remote repository, and remote reads, existence checks and plain GETs are
 * checked against what it echoes. Other tests cover local file operations, download redirects, the
 * upload checksum and length rules, signed URLs, string encryption and the handler beans the
 * service hands out.
 */
package org.talleto.addon.common.repomd.v2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;
import org.apache.http.util.EntityUtils;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.v2.ArtifactSearcher;
import org.jalrenor.repomd.v2.GitHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.InMemorySecurityService;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.service.InMemoryRepositoryService;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.signature.StandInSignedUrlService;
import org.talleto.spring.StandInHost;

class ArtifactoryRepoServiceTest {

    static final ArtifactoryRepoService service = StandInHost.get().getBean(ArtifactoryRepoService.class);
    static final InMemoryRepositoryService repos = StandInHost.get().getBean(InMemoryRepositoryService.class);
    static HttpServer server;
    static String url;

    @BeforeAll
    static void setUp() throws Exception {
        // Remote content: ".../secret" answers 403, ".../missing" 404, anything else "remote <path>".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("remote " + path).getBytes(UTF_8);
            int status = path.endsWith("secret") ? 403 : path.endsWith("missing") ? 404 : 200;
            // A length of -1 tells the server there is no response body for the 403 and 404
            // answers.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            exchange.getResponseBody().write(status == 200 ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/repo";
        InMemorySecurityService security = StandInHost.get().getBean(InMemorySecurityService.class);
        security.admin("rs-admin");
        security.login("rs-admin");
        repos.createLocal("rs-local", RepoType.GENERIC);
        repos.createLocal("rs-other", RepoType.GENERIC);
        // The virtual repository looks in rs-other first, then in rs-local.
        repos.createVirtual("rs-virtual", RepoType.GENERIC, "rs-other", "rs-local");
        // The 60-second signed URL lifetime set here is what signedUrl uses later.
        repos.createRemote("rs-remote", url, RepoType.NPM).getRepoConfig().getSecurityConfig().setSignedUrlTtl(60);
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(UTF_8));
    }

    static String text(InputStream in) throws Exception {
        return new String(in.readAllBytes(), UTF_8);
    }

    @Test
    void localFiles() throws Exception {
        service.write("rs-local", "a/one.txt", in("one"));
        assertEquals(RepoType.GENERIC, service.repoConfig("rs-local").getPackageType());
        assertEquals("one", text(service.read("rs-local", "a/one.txt")));
        assertEquals("one", text(service.artifactStream("rs-local", "a/one.txt").orElseThrow()));
        // Length 3 is the byte count of one.
        assertEquals(3, ((org.talleto.addon.common.repomd.ArtifactoryArtifact) service.artifact("rs-local", "a/one.txt")).getLength());
        // artifact returns null for a missing path, while read throws.
        assertNull(service.artifact("rs-local", "a/none.txt"));
        // The stream lookup does not resolve through the virtual repository, even though the file
        // is in rs-local.
        assertTrue(service.artifactStream("rs-virtual", "a/one.txt").isEmpty());
        assertThrows(IllegalStateException.class, () -> service.read("rs-local", "a/none.txt"));
        // Writing into a virtual repository fails.
        assertThrows(RuntimeException.class, () -> service.write("rs-virtual", "x.txt", in("x")));

        assertTrue(service.copy("rs-local", "a/one.txt", "b/two.txt"));
        assertFalse(service.copy("rs-local", "a/none.txt", "b/none.txt"));
        // A cross-repository copy into a virtual target reports errors in the returned status.
        assertFalse(service.copy("rs-local", "a/one.txt", "rs-virtual", "c/one.txt").getErrors().isEmpty());
        assertTrue(service.move("rs-local", "b/two.txt", "c/two.txt"));
        assertFalse(service.exists("rs-local", "b/two.txt"));
        assertTrue(service.atomicMove("rs-local", "c/two.txt", "d/two.txt"));
        service.write("rs-local", "d/e/three.txt", in("three"));
        assertTrue(service.atomicMove("rs-local", "d/*", "f"));
        assertTrue(service.exists("rs-local", "f/two.txt") && service.exists("rs-local", "f/three.txt"));
        assertFalse(service.exists("rs-local", "d/e/three.txt"));

        // Deleting through the virtual key removes the file from rs-local.
        assertTrue(service.delete("rs-virtual", "f/two.txt"));
        assertTrue(service.delete("rs-local", "f/three.txt"));
        // Once its last file is gone, the folder f no longer exists either.
        assertFalse(service.exists("rs-local", "f"));
        assertFalse(service.delete("rs-local", "f/three.txt"));
    }

    @Test
    void downloadAndUpload() throws Exception {
        service.write("rs-local", "dl.txt", in("payload"));
        DownloadContext download = DownloadContext.builder().repoKey("rs-virtual").path("dl.txt").build();
        // A download without the disable-redirect header throws here too, even through the virtual
        // key.
        assertThrows(IllegalStateException.class, () -> service.download(download));
        download.getRequestHeaders().put("artifactory.disableRedirect", "true");
        assertArrayEquals("payload".getBytes(UTF_8), (byte[]) service.download(download).getEntity());
        download.setRepoKey("rs-remote");
        // For the remote key the alternative URL is fetched as given, so the server sees
        // /alt/dl.txt.
        download.setAlternativeUrl(url.replace("/repo", "/alt/dl.txt"));
        assertEquals("remote /alt/dl.txt", new String((byte[]) service.download(download).getEntity(), UTF_8));

        String sha1 = "bb73aaafa1596e5425dc514a361ad4ef658f2758";
        UploadContext upload = UploadContext.builder().repoKey("rs-local").path("up/u.txt").content(in("upload"))
                .sha1("0000").requestHeaders(Map.of("X-Checksum-Sha1", sha1)).build();
        // Two values for k, checked at the end once an upload succeeds.
        upload.getAttributes().putAll("k", Set.of("v1", "v2"));
        assertEquals(409, service.upload(upload).getStatus(), "context checksum wins over the header");
        // Each attempt consumes the stream, so the content is reset before retrying.
        upload.setContent(in("upload"));
        upload.setSha1(null);
        upload.setRequestHeaders(Map.of("X-Checksum-Sha1", sha1, "content-length", "99"));
        // The body is 6 bytes, so the claimed 99 fails.
        assertEquals(400, service.upload(upload).getStatus(), "header length used when the context has none");
        upload.setContent(in("upload"));
        upload.setContentLength(6);
        assertEquals(201, service.upload(upload).getStatus(), "context length wins over the header");
        assertEquals(Set.of("v1", "v2"), service.attributeHandler().getAttributes("rs-local", "up/u.txt", "k"));
    }

    @Test
    void remoteRepository() throws Exception {
        // With no alternative URL, the path is appended to the remote URL, giving
        // /repo/pkg/index.json.
        assertEquals("remote /repo/pkg/index.json", text(service.readRemote("rs-remote", "pkg/index.json", null)));
        // An alternative URL replaces the whole address and the path is not appended, so the
        // server sees only /alt.
        assertEquals("remote /alt", text(service.readRemote("rs-remote", "pkg/index.json", url.replace("/repo", "/alt"))));
        // A 404 from the remote gives null rather than an exception.
        assertNull(service.readRemote("rs-remote", "pkg/missing", null));
        // 18 is the length of the echoed body remote /repo/a.tgz: 7 for remote and a space, plus
        // 11 for the path.
        assertEquals("18", service.existsRemote("rs-remote", "a.tgz", null).getHeaderString("Content-Length"));
        assertEquals(404, service.existsRemote("rs-remote", "missing", null).getStatus());
        // The remote's 403 passes through while unauthorized resources are shown.
        assertEquals(403, service.existsRemote("rs-remote", "secret", null).getStatus());
        CentralConfigService config = StandInHost.get().getBean(CentralConfigService.class);
        MutableCentralConfigDescriptor descriptor = config.getMutableDescriptor();
        // Hiding unauthorized resources turns the remote 403 into a 404, and the finally block
        // restores the shared config for other tests.
        descriptor.getSecurity().setHideUnauthorizedResources(true);
        config.saveEditedDescriptorAndReload(descriptor);
        try {
            assertEquals(404, service.existsRemote("rs-remote", "secret", null).getStatus());
        } finally {
            descriptor = config.getMutableDescriptor();
            descriptor.getSecurity().setHideUnauthorizedResources(false);
            config.saveEditedDescriptorAndReload(descriptor);
        }
        // executeGet fetches the full URL given and returns a closeable HTTP response, closed here
        // by try-with-resources.
        try (var response = service.executeGet("rs-remote", url + "/x")) {
            assertEquals("remote /repo/x", EntityUtils.toString(response.getEntity()));
        }
        assertEquals(url, service.remoteRepoUrl("rs-remote"));
        // An unknown key throws NotFoundException rather than returning null.
        assertThrows(NotFoundException.class, () -> service.remoteRepoUrl("rs-none"));
    }

    @Test
    void signedUrlEncryptionAndHandlers() {
        // The signed URL is the base, the internal repo key and the path, followed by expires and
        // signature query parameters. The signature covers internalKey/path:expires.
        String signed = service.signedUrl("http://host/", "p/f.tgz", "rs-internal", "rs-remote").toString();
        String expires = signed.replaceAll(".*expires=(\\d+).*", "$1");
        assertTrue(signed.startsWith("http://host/rs-internal/p/f.tgz?expires="));
        // expires is in epoch seconds and, with the 60-second lifetime of rs-remote, must lie more
        // than 50 seconds ahead.
        assertTrue(Long.parseLong(expires) - System.currentTimeMillis() / 1000 > 50);
        assertTrue(signed.endsWith("signature=" + StandInHost.get().getBean(StandInSignedUrlService.class)
                .sign("rs-internal/p/f.tgz:" + expires)));
        // An unknown remote key gives null.
        assertNull(service.signedUrl("http://host", "p", "rs-internal", "rs-none"));

        String encrypted = service.encryptString("secret text");
        assertNotEquals("secret text", encrypted);
        assertEquals("secret text", service.decryptString(encrypted));
        assertEquals("plain", new ArtifactoryRepoService().encryptString("plain"), "no master key: as is");

        // Each handler accessor returns the host's own bean rather than a new instance.
        assertSame(StandInHost.get().getBean(ArtifactSearcher.class), service.finder());
        assertSame(StandInHost.get().getBean(AttributeHandlerImpl.class), service.attributeHandler());
        assertSame(StandInHost.get().getBean(PermissionHandlerImpl.class), service.permissionHandler());
        assertSame(StandInHost.get().getBean(GitHandler.class), service.gitHandler());
    }
}
