// Stand-in for the replicator that runs beside the host server: a small HTTP server on localhost.
package org.talleto.addon.replicator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import jakarta.annotation.PreDestroy;

import lombok.Setter;

import org.springframework.stereotype.Component;

/**
 * Computes blob infos (one part per blob, in the version set here) and replicates the blobs it
 * computed; asked to replicate any other blob it answers with an error. A POST whose body is not
 * sent as JSON is answered 415. Its URL is both its internal and external one, and it also
 * answers, as a remote server would, with its details.
 */
@Component
public class StandInReplicator {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final Set<String> computed = ConcurrentHashMap.newKeySet();
    @Setter
    private volatile String version = "1";
    private volatile int nextStatus;
    private volatile String nextBody;

    public StandInReplicator() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("POST", "/api/v1/blobinfo/new", this::calcBlobInfo);
        route("POST", "/api/v1/replicate", this::replicate);
        route("GET", "/api/replicator/local/details", request -> Map.of("externalUrl", getUrl()));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The next request is answered with this status and body (a null body: the usual one).
     */
    public void answerNext(int status, String body) {
        nextBody = body;
        nextStatus = status;
    }

    private Object calcBlobInfo(JsonNode request) {
        String checksum = request.path("checksum").asText();
        computed.add(checksum);
        Map<String, Object> parts = Map.of("parts_list", List.of(Map.of("checksum", checksum, "start", 0, "end", 0)),
                "checksums_ordinal", Map.of(checksum, 0));
        return Map.of("blob_info", Map.of("checksum", checksum, "version", version, "parts", parts));
    }

    private Object replicate(JsonNode request) {
        String checksum = request.path("new_version_bi").path("checksum").asText();
        if (!computed.contains(checksum)) {
            return Map.of("error", "Unknown blob: '" + checksum + "'");
        }
        return Map.of("message", "Replicated " + request.path("path").asText() + " to " + request.path("url").asText(),
                "bytes_transferred", 0);
    }

    private void route(String method, String path, Function<JsonNode, Object> handler) {
        server.createContext(path, exchange -> {
            try (exchange) {
                int status = nextStatus;
                String body = nextBody;
                nextStatus = 0;
                if (!method.equals(exchange.getRequestMethod())) {
                    status = 405;
                } else if (method.equals("POST") && !String.valueOf(exchange.getRequestHeaders()
                        .getFirst("Content-Type")).startsWith("application/json")) {
                    status = 415;
                } else if (status == 0 || body == null) {
                    JsonNode request = MAPPER.readTree(exchange.getRequestBody().readAllBytes());
                    body = MAPPER.writeValueAsString(handler.apply(request));
                }
                byte[] bytes = body == null ? new byte[0] : body.getBytes();
                exchange.sendResponseHeaders(status == 0 ? 200 : status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        });
    }

    @PreDestroy
    public void stop() {
        server.stop(0);
    }
}
