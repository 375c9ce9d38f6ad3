package org.talleto.addon.common.blobinfo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talleto.addon.common.replicator.ReplicatorService;
import org.talleto.addon.replicator.ReplicatorRegistrationRequest;
import org.talleto.addon.replicator.StandInReplicator;
import org.talleto.api.blob.infos.InMemoryBlobInfosDBService;
import org.talleto.api.blobinfo.BlobInfoService;
import org.talleto.api.rest.blob.BlobInfo;
import org.talleto.spring.StandInHost;

class BlobInfoServiceImplTest {

    private final BlobInfoService service = StandInHost.get().getBean(BlobInfoService.class);
    private final InMemoryBlobInfosDBService db = StandInHost.get().getBean(InMemoryBlobInfosDBService.class);
    private final StandInReplicator replicator = StandInHost.get().getBean(StandInReplicator.class);

    @BeforeAll
    static void startReplicator() {
        ReplicatorService replicatorService = StandInHost.get().getBean(ReplicatorService.class);
        // The property is set only around init so that init sees replicator use as enabled. It is
        // cleared right afterwards so it does not stay set in the JVM for other tests. The
        // replicator's own URL is then registered.
        System.setProperty("enableReplicatorUse", "true");
        replicatorService.init();
        System.clearProperty("enableReplicatorUse");
        String url = StandInHost.get().getBean(StandInReplicator.class).getUrl();
        replicatorService.register(new ReplicatorRegistrationRequest(url, url));
    }

    @Test
    void computesAndCaches() {
        BlobInfo computed = service.getBlobInfo("bi-1", "text/plain", "Bearer t");
        assertEquals("1", computed.getVersion());
        assertEquals("bi-1", computed.getParts().getPartsList().get(0).getChecksum());
        // assertSame shows that the service stored the very object it returned, and the next line
        // shows that the stored object is what gets served again.
        assertSame(computed, db.getBlobInfo("bi-1"));
        assertSame(computed, service.getBlobInfo("bi-1", "text/plain", "Bearer t"));
    }

    @Test
    void cacheRules() {
        // A stale cached entry at version "0" is placed first, so the service has to recompute it
        // to version "1" and store the new value.
        db.putBlobInfo("bi-2", new BlobInfo("bi-2", null, "0"));
        BlobInfo recomputed = service.getBlobInfo("bi-2", null, "Bearer t");
        assertEquals("1", recomputed.getVersion());
        assertSame(recomputed, db.getBlobInfo("bi-2"));

        // Restored in finally so that a failing assertion cannot leave the shared replicator at
        // version "0" for later tests.
        replicator.setVersion("0");
        try {
            assertEquals("0", service.getBlobInfo("bi-3", null, "Bearer t").getVersion());
            assertNull(db.getBlobInfo("bi-3"));
        } finally {
            replicator.setVersion("1");
        }

        // Also reset in finally. The checksum is still returned even though the write failed and
        // nothing was stored.
        db.setFailWrites(true);
        try {
            assertEquals("bi-4", service.getBlobInfo("bi-4", null, "Bearer t").getChecksum());
            assertNull(db.getBlobInfo("bi-4"));
        } finally {
            db.setFailWrites(false);
        }
    }
}
