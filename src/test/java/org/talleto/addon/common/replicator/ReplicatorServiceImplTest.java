package org.talleto.addon.common.replicator;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jalrenor.common.YamlUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.common.replicator.dtos.ReplicatorBlobInfo;
import org.talleto.addon.common.replicator.exceptions.ReplicatorException;
import org.talleto.addon.replicator.ReplicatorRegistrationRequest;
import org.talleto.addon.replicator.StandInReplicator;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.rest.common.exception.BadRequestException;
import org.talleto.rest.common.exception.ForbiddenException;
import org.talleto.rest.common.exception.NotFoundException;
import org.talleto.rest.common.exception.UnauthorizedException;
import org.talleto.security.access.InMemoryAccessService;
import org.talleto.spring.StandInHost;

class ReplicatorServiceImplTest {

    private final StandInReplicator replicator = StandInHost.get().getBean(StandInReplicator.class);

    static ReplicatorServiceImpl start(boolean enabled) {
        // Set only for creation and init, then cleared in finally so it cannot reach other tests
        // or later starts.
        System.setProperty("enableReplicatorUse", String.valueOf(enabled));
        try {
            // Each call builds a new autowired instance rather than reusing a bean, so every start
            // runs init afresh.
            ReplicatorServiceImpl service = StandInHost.get().getAutowireCapableBeanFactory()
                    .createBean(ReplicatorServiceImpl.class);
            service.init();
            return service;
        } finally {
            System.clearProperty("enableReplicatorUse");
        }
    }

    @Test
    void initWritesTheConfigFileOnceWhenEnabled(@TempDir File home) throws Exception {
        ArtifactoryHome shared = ArtifactoryHome.get();
        // Points the home at a temp dir so the config file lands there; finally rebinds the shared
        // home.
        ArtifactoryHome.bind(new ArtifactoryHome(home));
        System.setProperty("artifactoryLocalPortForReplicator", "9123");
        try {
            Path file = home.toPath().resolve("replicator/etc/" + ReplicatorServiceImpl.REPLICATOR_CONFIG_FILE_NAME);
            start(false);
            // When disabled, init creates nothing under replicator/etc.
            assertFalse(Files.exists(file.getParent()));
            start(true);
            String written = Files.readString(file);
            JsonNode config = YamlUtils.getInstance().readTree(written);
            assertEquals("http://localhost:9123/artifactory", config.get("baseUrl").asText());
            InMemoryAccessService access = StandInHost.get().getBean(InMemoryAccessService.class);
            Map<String, Object> claims = access.claims(config.get("accessToken").asText());
            assertEquals("replicator", claims.get("sub"));
            assertEquals(List.of(access.getArtifactoryServiceId().getFormattedName() + ":admin"), claims.get("scp"));
            // The token carries exp 0 and a scope of the service id followed by :admin.
            assertEquals(0L, claims.get("exp"));
            start(true);
            // A second enabled start leaves the file exactly as written, token included.
            assertEquals(written, Files.readString(file));
        } finally {
            System.clearProperty("artifactoryLocalPortForReplicator");
            ArtifactoryHome.bind(shared);
        }
    }

    @Test
    void callsTheRegisteredReplicator() {
        ReplicatorServiceImpl service = start(true);
        // No external URL is known until register is called.
        assertNull(service.getExternalUrl());
        String url = replicator.getUrl();
        service.register(new ReplicatorRegistrationRequest(url, url));
        assertEquals(url, service.getExternalUrl());
        assertEquals(url, service.fetchRemoteReplicatorUrl(url, "token"));

        ReplicatorBlobInfo blobInfo = service.calcBlobInfo("rs-1", "text/plain", "Bearer t");
        assertEquals("rs-1", blobInfo.getChecksum());
        assertEquals("1", blobInfo.getVersion());
        assertEquals("rs-1", blobInfo.getParts().getPartsList().get(0).getChecksum());
        service.replicate(null, blobInfo, "repo/a.bin", url, "Bearer t", "d");

        blobInfo.setChecksum("rs-unknown");
        ReplicatorException error = assertThrows(ReplicatorException.class,
                () -> service.replicate(null, blobInfo, "repo/a.bin", url, "Bearer t", "d"));
        assertEquals("Unknown blob: 'rs-unknown'", error.getCause().getMessage());
        // A 200 reply with an empty JSON object does not fit the expected response model, and that
        // error is also wrapped in a ReplicatorException.
        replicator.answerNext(200, "{}");
        error = assertThrows(ReplicatorException.class,
                () -> service.replicate(null, blobInfo, "repo/a.bin", url, "Bearer t", "d"));
        assertTrue(error.getCause().getMessage().startsWith("Incompatible Replicator response model"));
    }

    @Test
    void statusesBecomeExceptions() {
        ReplicatorServiceImpl service = start(true);
        service.register(new ReplicatorRegistrationRequest(replicator.getUrl(), replicator.getUrl()));
        Map<Integer, Class<? extends RuntimeException>> expected = Map.of(401, UnauthorizedException.class,
                403, ForbiddenException.class, 404, NotFoundException.class, 400, BadRequestException.class,
                500, ReplicatorException.class);
        // Map.of has no fixed iteration order. That does no harm here, because each round queues
        // its own status right before its own call.
        expected.forEach((status, type) -> {
            replicator.answerNext(status, null);
            RuntimeException e = assertThrows(type, () -> service.calcBlobInfo("rs-2", null, "Bearer t"));
            // Every status yields the same message; only the exception type differs.
            assertEquals("Unexpected response from replicator, status: " + status, e.getMessage());
        });
        replicator.answerNext(404, null);
        // fetchRemoteReplicatorUrl maps a 404 the same way.
        assertThrows(NotFoundException.class, () -> service.fetchRemoteReplicatorUrl(replicator.getUrl(), "t"));
    }
}
