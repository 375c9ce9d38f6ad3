/*
 * Checks the JSON shape of the replicator request and response objects by converting them with a
 * plain Jackson mapper and comparing sets of field names. One request is built with a nested blob
 * info, its parts and a single part range, then read back through tree lookups and JSON pointers.
 * Smaller objects are checked only for their key sets, and one response is read from JSON to
 * confirm that the mapping also works in reverse.
 */
package org.talleto.addon.common.replicator.dtos;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

class ReplicatorDtosJsonTest {
    /**
     * A default mapper with no naming strategy, so every snake_case key must come from the classes
     * themselves.
     */
    final ObjectMapper json = new ObjectMapper();

    Set<String> names(Object o) {
        Set<String> names = new TreeSet<>();
        (o instanceof JsonNode n ? n : json.valueToTree(o)).fieldNames().forEachRemaining(names::add);
        return names;
    }

    @Test
    void usesSnakeCaseAndExplicitNames() throws Exception {
        PartsList range = new PartsList();
        range.setChecksum("c1");
        range.setEnd(9);
        Parts parts = new Parts();
        parts.setPartsList(List.of(range));
        parts.setChecksumsOrdinal(Map.of("c1", 0L));
        ReplicatorBlobInfo info = new ReplicatorBlobInfo();
        info.setChecksum("sum");
        info.setParts(parts);
        ReplicatorReplicateRequest request = new ReplicatorReplicateRequest(info, new ReplicatorBlobInfo(), "a/b", "http://r");

        JsonNode node = json.valueToTree(request);
        // target_version is expected even though the constructor never sets it, so unset fields
        // are still written.
        assertEquals(Set.of("existing_version_bi", "new_version_bi", "path", "url", "target_version"), names(node));
        assertEquals("a/b http://r true", node.get("path").asText() + " " + node.get("url").asText() + " " + node.get("new_version_bi").isObject());
        JsonNode existing = node.get("existing_version_bi");
        assertEquals(Set.of("checksum", "parts", "version"), names(existing));
        assertEquals(Set.of("parts_list", "checksums_ordinal"), names(existing.get("parts")));
        assertEquals(9, existing.at("/parts/parts_list/0/end").asLong());
        assertEquals(0, existing.at("/parts/checksums_ordinal/c1").asLong());

        assertEquals(Set.of("checksum", "mime_type"), names(new ReplicatorCalcBlobInfoRequest("s", "t")));
        assertEquals(Set.of("blob_info"), names(new ReplicatorCalcBlobInfoResponse()));
        assertEquals(Set.of("error", "message", "bytes_transferred", "file_transaction_id"),
                names(new ReplicatorReplicateResponse()));
        // The mapping also works when reading: the snake_case key fills the property behind
        // getBytesTransferred.
        assertEquals(5L, json.readValue("{\"bytes_transferred\":5}", ReplicatorReplicateResponse.class).getBytesTransferred());
    }
}
