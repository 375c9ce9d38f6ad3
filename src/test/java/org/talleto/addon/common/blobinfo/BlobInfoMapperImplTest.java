/*
 * Checks that the mapper converts a host BlobInfo to the replicator form and back. Checksum,
 * version, and each part's checksum and range must survive the round trip, and null in gives null
 * out.
 */
package org.talleto.addon.common.blobinfo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talleto.addon.common.replicator.dtos.ReplicatorBlobInfo;
import org.talleto.api.rest.blob.BlobInfo;
import org.talleto.api.rest.blob.Parts;
import org.talleto.api.rest.blob.PartsList;

class BlobInfoMapperImplTest {

    @Test
    void mapsBothWaysWithDeepCopiedParts() {
        // A mutable map, so the test can change it after mapping and show that the mapped parts
        // hold their own ordinals.
        Map<String, Long> ordinals = new HashMap<>(Map.of("c1", 0L, "c2", 1L));
        BlobInfo host = new BlobInfo("sum", new Parts(List.of(new PartsList("c1", 0, 9), new PartsList("c2", 10, 19)),
                ordinals), "v2");
        BlobInfoMapperImpl mapper = new BlobInfoMapperImpl();

        ReplicatorBlobInfo rep = mapper.blobInfoToReplicatorBlobInfo(host);
        assertEquals("sum", rep.getChecksum());
        assertEquals("v2", rep.getVersion());
        var part = rep.getParts().getPartsList().get(1);
        assertEquals(List.of("c2", 10L, 19L), List.of(part.getChecksum(), part.getStart(), part.getEnd()));
        // Adding c3 to the source after mapping must not show up in the replicator copy.
        ordinals.put("c3", 2L);
        assertEquals(Map.of("c1", 0L, "c2", 1L), rep.getParts().getChecksumsOrdinal());

        rep.getParts().setChecksumsOrdinal(null);
        BlobInfo back = mapper.replicatorBlobInfoToBlobInfo(rep);
        assertNull(back.getParts().getChecksumsOrdinal());
        // The source's ordinals are cleared as well, so that the full equality check can compare
        // it with the mapped-back value, whose ordinals were set to null.
        host.getParts().setChecksumsOrdinal(null);
        assertEquals(host, back);

        assertNull(mapper.blobInfoToReplicatorBlobInfo(null));
        assertNull(mapper.replicatorBlobInfoToBlobInfo(null));
    }
}
