/*
 * Moves Mission Control backup data between an import/export base directory and the service's own
 * backup folder, and tells the Mission Control service over HTTP to act on it. Import copies the
 * entries of <baseDir>/etc/mc into the backup folder, then sends a PUT to the import endpoint.
 * Export goes the other way: it sends the PUT first and, only on success, copies the backup folder
 * into <baseDir>/etc/mc. Both operations first check the mc.enabled system flag, treat only HTTP
 * 204 as success, and report progress and errors through the settings' MutableStatusHolder. Every
 * request goes to the router URL from central config and carries a freshly minted bearer token
 * from the access service.
 */
package org.talleto.addon.common.missioncontrol;

import ch.qos.logback.classic.Level;

import com.jfrog.sysconf.SysConfig;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.ConstantValues;
import org.talleto.common.MutableStatusHolder;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.missioncontrol.MissionControlService;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.security.access.AccessService;
import org.talleto.util.HttpClientConfigurator;
import org.talleto.util.ImportValidationUtils;
import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.client.http.HttpRequest;
import org.jalrenor.client.http.RestRequest;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

@Service
@Primary
public class MissionControlServiceImpl implements MissionControlService {

    private static final Logger log = LoggerFactory.getLogger(MissionControlServiceImpl.class);

    private CentralConfigService centralConfigService;
    private AccessService accessService;

    @Autowired
    public void setAccessService(AccessService accessService) {
        this.accessService = accessService;
    }

    @Autowired
    public void setCentralConfigService(CentralConfigService centralConfigService) {
        this.centralConfigService = centralConfigService;
    }

    @Override
    public void importFrom(ImportSettings settings) {
        // Returns quietly when ImportValidationUtils.shouldImport rejects the "mission control"
        // section; the enabled check below runs only after this gate passes.
        if (!ImportValidationUtils.shouldImport(settings, "mission control")) {
            return;
        }
        MutableStatusHolder status = settings.getStatusHolder();
        if (failIfMissionControlNotConfiguredToRun("import", status)) {
            return;
        }

        // Same <baseDir>/etc/mc layout that exportTo writes, so an export folder can be fed
        // straight back into import.
        Path importedFolder = settings.getBaseDir().toPath()
                .resolve("etc")
                .resolve("mc");
        File mcDirectory =  importedFolder.toFile();
        // The short-circuit order means list() runs only on an existing directory, and an empty
        // directory is rejected too; requireNonNull turns a null listing (I/O error) into a
        // NullPointerException.
        if (!mcDirectory.exists() || !mcDirectory.isDirectory() || Objects.requireNonNull(mcDirectory.list()).length == 0) {
            String errorMessage = String.format("Mission control directory either missing or invalid: %s", mcDirectory.getAbsolutePath());
            log.error(errorMessage);
            // The log line above is at error level, while the status holder records the 400 at
            // WARN level.
            status.errorWithDifferentLogLevel(errorMessage, HttpStatus.SC_BAD_REQUEST, null, log, Level.WARN);
            return;
        }

        Path mcServerBackupDir = ArtifactoryHome.get().getSysLayout().getServiceBackup("mc").toPath();
        try (Stream<Path> backupListStream = Files.list(mcDirectory.toPath())) {
            // Files are staged before the HTTP call. Files.list returns only direct entries, not
            // subfolders' contents. copyFile throws RuntimeException, which the IOException
            // handler below does not catch, so a failed copy leaves importFrom before any request
            // is sent.
            backupListStream.forEach(path -> copyFile(path, mcServerBackupDir, true));
            HttpClientConfigurator clientConfigurator = getHttpClientConfigurator();
            try (CloseableHttpClient client = clientConfigurator.build()) {
                RestRequest restRequest = createRestRequest("mc/api/v1/system/backup/import");
                status.status("Triggering import of mission control...", log);
                // The relative endpoint from createRestRequest is resolved against the router URL,
                // using the configurator's default request config.
                CloseableHttpResponse response = client.execute(
                        HttpRequest.fromRestRequest(restRequest, centralConfigService.getSystemConfiguration().getRouterUrl(), clientConfigurator.getDefaultRequestConfig()));
                // Only 204 counts as success; any other code, including 200, is reported as a
                // failure with the response body.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                    status.status("Import of Mission Control finished successfully...", log);
                } else {
                    setUponFailure(response, "import", status);
                }
            }
        } catch (IOException e) {
            setUponException(e, "Failed to import Mission control due to:", status);
        }
    }

    /**
     * Returns true after it has already recorded a 400 on the status holder; callers must stop at
     * once when it does.
     */
    private boolean failIfMissionControlNotConfiguredToRun(String operation, MutableStatusHolder statusHolder) {
        if (!isMissionControlEnabled()) {
            String errorMessage = String.format(
                    "Configuration exists for %s Mission control, however, Mission control is not running", operation);
            log.error(errorMessage);
            statusHolder.error(errorMessage, HttpStatus.SC_BAD_REQUEST, log);
            return true;
        }
        return false;
    }

    /**
     * Reads the whole body as UTF-8, or uses "" when there is no entity. For example, a 500 with
     * body "boom" on export gives "Failed to export Mission control with status code 500 due to:
     * boom", and the status holder keeps code 500.
     */
    private void setUponFailure(CloseableHttpResponse response, String operation, MutableStatusHolder statusHolder)
            throws IOException {
        HttpEntity entity = response.getEntity();
        String content = "";
        if (entity != null) {
            content = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);
        }
        String errorMessage = String.format("Failed to %s Mission control with status code %s due to: %s", operation,
                response.getStatusLine().getStatusCode(), content);
        log.error(errorMessage);
        statusHolder.error(errorMessage, response.getStatusLine().getStatusCode(), log);
    }

    @Override
    public void exportTo(ExportSettings settings) {
        MutableStatusHolder status = settings.getStatusHolder();
        if (failIfMissionControlNotConfiguredToRun("export", status)) {
            return;
        }

        HttpClientConfigurator clientConfigurator = getHttpClientConfigurator();
        try (CloseableHttpClient client = clientConfigurator.build()) {
            RestRequest restRequest = createRestRequest("mc/api/v1/system/backup/export");
            status.status("Triggering export of mission control...", log);
            CloseableHttpResponse response = client.execute(
                    HttpRequest.fromRestRequest(restRequest, centralConfigService.getSystemConfiguration().getRouterUrl(), clientConfigurator.getDefaultRequestConfig()));
            // Files are copied out only after Mission Control answers 204, so on a failed export
            // nothing is written under the base directory.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                Path exportEtcFolder = settings.getBaseDir().toPath().resolve("etc").resolve("mc");
                File mcServerBackupDir = ArtifactoryHome.get().getSysLayout().getServiceBackup("mc");
                // A missing backup folder makes Files.list throw NoSuchFileException, which lands
                // in the IOException handler below.
                try (Stream<Path> backupListStream = Files.list(mcServerBackupDir.toPath())) {
                    // isImport is false, so export.json keeps its name here.
                    backupListStream.forEach(path -> copyFile(path, exportEtcFolder, false));
                }
                status.status("Finished export of Mission control...", log);
            } else {
                setUponFailure(response, "export", status);
            }
        } catch (IOException e) {
            setUponException(e, "Failed to export Mission control due to:", status);
        }
    }

    /**
     * Returns a new configurator on each call; the client it builds is closed by the caller's
     * try-with-resources.
     */
    @Nonnull
    HttpClientConfigurator getHttpClientConfigurator() {
        return new HttpClientConfigurator();
    }

    /**
     * The socket timeout is 10 minutes = 600000 ms, and toIntExact would throw if it ever exceeded
     * int range. getServiceToken runs on every call, so each import or export mints a new token.
     */
    RestRequest createRestRequest(String url) {
        RestRequest.Builder requestBuilder = RestRequest.put(url)
                .socketTimeout(Math.toIntExact(TimeUnit.MINUTES.toMillis(10)))
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + getServiceToken());
        return requestBuilder.build();
    }

    void copyFile(Path srcFile, Path targetFolder, boolean isImport) {
        // The default target keeps the source name; only the import case below swaps it.
        Path trgFile = targetFolder.resolve(srcFile.getFileName());
        try {
            // Runs once per file and does nothing if the folder already exists.
            Files.createDirectories(targetFolder);
            // On import, a file named export.json is staged as import.json; all other names are
            // copied unchanged.
            if (isImport && srcFile.getFileName().toString().equals("export.json")) {
                trgFile = targetFolder.resolve("import.json");
            }
            log.debug("Copying file from {} to {}", srcFile.toFile().getAbsolutePath(), trgFile.toFile().getAbsolutePath());
            // REPLACE_EXISTING overwrites files left from an earlier run, and COPY_ATTRIBUTES
            // keeps timestamps; the copy then gets 644 permissions.
            Path destinationPath = Files.copy(srcFile, trgFile, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            SecurityFolderHelper.setPermissionsOnSecurityFile(destinationPath, SecurityFolderHelper.PERMISSIONS_MODE_644);
        } catch (IOException e) {
            String error = "Unable to copy the file from '" + srcFile + "' to '" + trgFile + "'";
            log.debug(error, e);
            // Wrapped unchecked so the method can run inside Stream.forEach; the first failing
            // file stops the rest.
            throw new RuntimeException(error, e);
        }
    }

    private void setUponException(IOException e, String message, MutableStatusHolder statusHolder) {
        // The message is joined to the exception text with no separator, e.g. "Failed to import
        // Mission control due to:Connection refused".
        String errorMessage = message + e.getMessage();
        log.error(errorMessage);
        log.debug(errorMessage, e);
        statusHolder.error(errorMessage, e, log);
    }

    public boolean isMissionControlEnabled() {
        SysConfig sysConfig = ArtifactoryHome.get().getSysConfig();
        // A missing mc.enabled key counts as disabled.
        boolean isMissionControlEnabled = sysConfig.getBoolean("mc.enabled", false);
        if (!isMissionControlEnabled) {
            log.debug("Mission control is disabled for this instance.");
        }
        return isMissionControlEnabled;
    }

    public String getServiceToken() {
        // Converts the expiry constant from minutes to seconds, e.g. 60 minutes becomes 3600
        // seconds for expiresIn.
        long tokenExpiry = SECONDS.convert(ConstantValues.supportBundleRetrievalTokenExpiryMinutes.getLong(), MINUTES);
        TokenRequest.Builder tokenRequest = TokenRequest.builder();
        // The token is non-refreshable, issued for the service's own id with admin applied
        // permissions, and limited to the jfmc@* audience.
        tokenRequest
                .nonRefreshable()
                .subject(accessService.getArtifactoryServiceId().getFormattedName())
                .scopes("applied-permissions/admin")
                .audience("jfmc@*")
                .expiresIn(tokenExpiry);
        return accessService.getAccessClient().token().create(tokenRequest.build()).getTokenValue();
    }
}
