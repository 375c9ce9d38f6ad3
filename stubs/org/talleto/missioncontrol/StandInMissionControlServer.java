// Stand-in for the mc service that runs beside the host server: its backup API behind the router URL.
package org.talleto.missioncontrol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import jakarta.annotation.PreDestroy;

import org.springframework.stereotype.Component;
import org.talleto.api.config.InMemoryCentralConfigService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.security.access.InMemoryAccessService;

/**
 * Serves PUT {router}/mc/api/v1/system/backup/export and .../import for bearers of a token minted for
 * it (audience jfmc@...). Export writes its state to export.json in the service backup folder "mc";
 * import reads import.json from there and makes it the state. It listens where the setting
 * {@link InMemoryCentralConfigService#ROUTER_URL} points; when that is unset it takes a free port and
 * sets the setting.
 */
@Component
public class StandInMissionControlServer {

    private final HttpServer server;
    private final InMemoryAccessService accessService;
    private volatile String state = "{}";

    public StandInMissionControlServer(InMemoryAccessService accessService) throws IOException {
        this.accessService = accessService;
        String routerUrl = System.getProperty(InMemoryCentralConfigService.ROUTER_URL);
        URI uri = URI.create(routerUrl == null ? "http://127.0.0.1:0" : routerUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        String prefix = uri.getPath().replaceAll("/$", "") + "/mc/api/v1/system/backup/";
        server.createContext(prefix + "export", exchange -> handle(exchange, true));
        server.createContext(prefix + "import", exchange -> handle(exchange, false));
        server.start();
        if (routerUrl == null) {
            System.setProperty(InMemoryCentralConfigService.ROUTER_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        }
    }

    private void handle(HttpExchange exchange, boolean export) throws IOException {
        try (exchange) {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Map<String, Object> claims = accessService.claims(auth.replaceFirst("^Bearer ", ""));
            if (!"PUT".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (claims == null || !String.valueOf(claims.get("aud")).startsWith("jfmc@")) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                Path backupDir = ArtifactoryHome.get().getSysLayout().getServiceBackup("mc").toPath();
                Path importFile = backupDir.resolve("import.json");
                if (export) {
                    Files.createDirectories(backupDir);
                    Files.writeString(backupDir.resolve("export.json"), state);
                } else if (Files.isRegularFile(importFile)) {
                    state = Files.readString(importFile);
                    Files.delete(importFile);
                } else {
                    byte[] message = ("No import.json in " + backupDir).getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(400, message.length);
                    exchange.getResponseBody().write(message);
                    return;
                }
                exchange.sendResponseHeaders(204, -1);
            }
        }
    }

    @PreDestroy
    public void stop() {
        server.stop(0);
    }
}
