/*
 * Exercises Mission control import, export and service-token issuing against the host's service
 * bean. The enabled flag is switched by appending to system.properties under the home's etc
 * directory. Backups are laid out as etc/mc under a base directory, the shape that importFrom
 * reads and exportTo writes. Failures are not thrown but collected in the status holder, so
 * errorsAreRecorded makes several calls in a row and then checks the errors in order.
 */
package org.talleto.addon.common.missioncontrol;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.security.access.InMemoryAccessService;
import org.talleto.spring.StandInHost;

class MissionControlServiceImplTest {

    private final MissionControlServiceImpl service = StandInHost.get().getBean(MissionControlServiceImpl.class);
    /**
     * JUnit gives each test a new instance, so each test starts with an empty holder; every
     * service call adds its errors to it.
     */
    private final BasicStatusHolder status = new BasicStatusHolder();

    static void mcEnabled(boolean enabled) throws Exception {
        Path settings = ArtifactoryHome.get().getEtcDir().toPath().resolve("system.properties");
        Files.createDirectories(settings.getParent());
        // Appends rather than rewrites, so repeated calls each add a line with the newest one
        // last. The leading newline keeps the entry off an unterminated previous line.
        Files.writeString(settings, "\nmc.enabled=" + enabled + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static Path mcFolder(Path base, String... files) throws Exception {
        Path mc = Files.createDirectories(base.resolve("etc/mc"));
        for (String file : files) {
            // The content carries the base directory's name, so a random base name makes the file
            // unique to the run.
            Files.writeString(mc.resolve(file), "{\"id\":\"" + base.getFileName() + "\"}");
        }
        return mc;
    }

    @Test
    void importThenExport(@TempDir Path dir) throws Exception {
        mcEnabled(true);
        // The random base name gives export.json unique content, so the final comparison proves
        // the exported file is the one just imported.
        Path backup = mcFolder(dir.resolve("in-" + UUID.randomUUID()), "export.json");
        // Import takes the base directory that holds etc/mc, two levels above the folder returned.
        service.importFrom(new ImportSettings(backup.getParent().getParent().toFile(), status));
        service.exportTo(new ExportSettings(dir.resolve("out").toFile(), status));
        assertFalse(status.isError(), status::getStatusMsg);
        assertEquals(Files.readString(backup.resolve("export.json")),
                Files.readString(dir.resolve("out/etc/mc/export.json")));
    }

    @Test
    void errorsAreRecorded(@TempDir Path dir) throws Exception {
        // Exporting while disabled records the first expected error; the flag is then turned back
        // on for the imports.
        mcEnabled(false);
        service.exportTo(new ExportSettings(dir.toFile(), status));
        mcEnabled(true);
        File base = dir.toFile();
        // Three imports walk the failure cases in turn: no etc/mc at all, an empty etc/mc, and an
        // etc/mc holding only other.json.
        service.importFrom(new ImportSettings(base, status));
        mcFolder(dir);
        service.importFrom(new ImportSettings(base, status));
        mcFolder(dir, "other.json");
        service.importFrom(new ImportSettings(base, status));
        List<String> messages = status.getErrors().stream().map(e -> e.getStatusCode() + " " + e.getMessage()).toList();
        assertEquals(4, messages.size());
        assertTrue(messages.get(0).startsWith("400 Configuration exists for export Mission control"));
        assertTrue(messages.get(1).startsWith("400 Mission control directory either missing or invalid"));
        assertTrue(messages.get(2).startsWith("400 Mission control directory either missing or invalid"));
        assertTrue(messages.get(3).startsWith("400 Failed to import Mission control with status code 400 due to: No import.json"),
                messages.get(3));
    }

    @Test
    void serviceToken() {
        InMemoryAccessService access = StandInHost.get().getBean(InMemoryAccessService.class);
        Map<String, Object> claims = access.claims(service.getServiceToken());
        assertEquals(access.getArtifactoryServiceId().getFormattedName(), claims.get("sub"));
        assertEquals(List.of("applied-permissions/admin"), claims.get("scp"));
        assertEquals("jfmc@*", claims.get("aud"));
        // Expiry is expected 1800 seconds after issue. The delta of 5 absorbs the time between
        // issuing and checking.
        assertEquals(Instant.now().getEpochSecond() + 1800, (Long) claims.get("exp"), 5);
    }
}
