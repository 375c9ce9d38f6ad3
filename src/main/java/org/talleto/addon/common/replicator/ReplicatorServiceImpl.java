/*
 * Talks to a replicator process over HTTP and prepares its config file. When the replicator flag
 * is on, init builds the pooled HTTP client and writes a YAML file holding a localhost base URL
 * and a newly created access token. register stores the replicator's internal and external base
 * URLs in a volatile field. replicate and calcBlobInfo post JSON to that internal URL, so they
 * need both init and register to have run; fetchRemoteReplicatorUrl asks another server for its
 * replicator's external URL and needs only init. Each call turns a 200 body into a result and
 * passes any other status to throwAppropriateException.
 */
package org.talleto.addon.common.replicator;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.common.replicator.dtos.ReplicatorBlobInfo;
import org.talleto.addon.common.replicator.dtos.ReplicatorCalcBlobInfoRequest;
import org.talleto.addon.common.replicator.dtos.ReplicatorCalcBlobInfoResponse;
import org.talleto.addon.common.replicator.dtos.ReplicatorReplicateRequest;
import org.talleto.addon.common.replicator.exceptions.ReplicatorException;
import org.talleto.addon.replicator.ReplicatorDetails;
import org.talleto.addon.replicator.ReplicatorRegistrationRequest;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.io.FileUtils;
import org.talleto.rest.common.exception.BadRequestException;
import org.talleto.rest.common.exception.ForbiddenException;
import org.talleto.rest.common.exception.NotFoundException;
import org.talleto.rest.common.exception.UnauthorizedException;
import org.talleto.rest.resource.replicator.ReplicatorDetailsResponse;
import org.talleto.security.access.AccessService;
import org.talleto.spring.Reloadable;
import org.talleto.util.HttpClientConfigurator;
import org.talleto.version.CompoundVersionDetails;
import org.jalrenor.common.YamlUtils;
import org.jalrenor.common.config.diff.DataDiff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as the ReplicatorService bean, with AccessService listed under initAfter; init
 * reaches accessService through getToken when it writes the config file.
 */
@Reloadable(beanClass = ReplicatorService.class, initAfter = {AccessService.class})
@Service
public class ReplicatorServiceImpl implements ReplicatorService {


    private static final Logger log = LoggerFactory.getLogger(ReplicatorServiceImpl.class);

    // Appended after a slash to the registered internal base URL; for example, a base B gives
    // B/api/v1/blobinfo/new.
    public static final String CALC_BLOB_INFO_URL = "api/v1/blobinfo/new";
    public static final String REPLICATE_URL = "api/v1/replicate";

    // Built in init only when the replicator flag is on, and closed in destroy; it stays null
    // otherwise.
    private CloseableHttpClient httpClient;

    public static final String REPLICATOR_CONFIG_FILE_NAME = "replicator.artifactory.yaml";
    // Assigned just before the config file is written, so the failure message can name the
    // directory.
    private Path replicatorDir;
    public static final String ETC_DIR_NAME = "etc";

    // Written by register and read by the local HTTP calls and getExternalUrl; volatile, so a
    // registration made on one thread is seen by requests on other threads. It is null until
    // register runs.
    private volatile ReplicatorDetails replicatorDetails;

    @Autowired
    private AccessService accessService;

    // NON_NULL leaves null fields out of request bodies; unknown properties are ignored on read,
    // so replies with extra fields still parse.
    private ObjectMapper objectMapper = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public void init() {
        // With the flag off, httpClient stays null and no config file is written.
        if (ConstantValues.enableReplicatorUse.getBoolean()) {
            log.info("initializing Replicator Service");
            HttpClientConfigurator clientConfigurator = new HttpClientConfigurator();
            httpClient = clientConfigurator.build();
            // Runs after the client is built; any failure while writing the file propagates out of
            // init.
            createReplicatorConfigFile();
        }
        else {
            log.info("Replicator is disabled. skipping initialization");
        }
    }

    /**
     * POST {local replicator url}/api/v1/replicate
     */
    @Override
    public void replicate(ReplicatorBlobInfo existingVersionBlobInfo,
                          ReplicatorBlobInfo newVersionBlobInfo,
                          String destPath,
                          String targetReplicatorUrl,
                          String auth,
                          String delegateToken) {

        // The body carries both blob infos, the destination path and the target replicator URL;
        // auth and delegateToken travel as headers instead.
        ReplicatorReplicateRequest replicateRequest = new ReplicatorReplicateRequest(existingVersionBlobInfo,
                newVersionBlobInfo,
                destPath,
                targetReplicatorUrl);
        HttpEntity entity = createHttpEntity(replicateRequest);

        // Reads the registered internal base URL, so register must have run before this call.
        HttpPost postRequest = new HttpPost(UriBuilder.fromPath(getLocalReplicatorUrl() + "/" + REPLICATE_URL).build());
        postRequest.setEntity(entity);
        postRequest.setHeader(HttpHeaders.AUTHORIZATION, auth);
        postRequest.setHeader("X-Auth-Token-Delegate", delegateToken);

        int statusCode;
        // Any exception in this block, including the ReplicatorException thrown for an error
        // field, is caught below and rethrown as a new ReplicatorException whose cause is the
        // original.
        try (CloseableHttpResponse response = httpClient.execute(postRequest)) {
            statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                //When response is 200 OK, we expect a json with either `error` or `message`
                Map<String, String> responseMap = objectMapper.readValue(response.getEntity().getContent(), Map.class);
                // For example, a body with error x throws with message x and is then rewrapped; a
                // body with a message field returns normally; a body with neither is rejected.
                String err = responseMap.get("error");
                if (err != null) {
                    log.error("Error from replicator: " + err);
                    throw new ReplicatorException(err);
                }
                if (responseMap.get("message") == null) {
                    throw new ReplicatorException("Incompatible Replicator response model. Expected either 'error' " +
                            "or 'message' fields");
                }
                return;
            }
        } catch (Exception e) {
            throw new ReplicatorException("Error calling replicator", e);
        } finally {
            // Releases the request body entity, not the response; this runs on both success and
            // failure.
            EntityUtils.consumeQuietly(entity);
        }
        // Reached only for a non-200 status, because the catch always throws; that is also why
        // statusCode is definitely assigned here.
        throwAppropriateException(statusCode);
    }

    /**
     * POST {local replicator url}/api/v1/blobinfo/new
     */
    @Override
    public ReplicatorBlobInfo calcBlobInfo(String sha256, String mimeType, String auth) {
        // Uses the same registered base URL as replicate, and sets Content-Type explicitly in
        // addition to the entity's own type.
        HttpPost postRequest = new HttpPost(UriBuilder.fromPath(getLocalReplicatorUrl() + "/" + CALC_BLOB_INFO_URL).build());
        postRequest.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.getMimeType());
        postRequest.setHeader(HttpHeaders.AUTHORIZATION, auth);

        ReplicatorCalcBlobInfoRequest replicatorCalcBlobInfoRequest = new ReplicatorCalcBlobInfoRequest(sha256, mimeType);
        postRequest.setEntity(createHttpEntity(replicatorCalcBlobInfoRequest));

        // Returns the blob info parsed from a 200 reply, or throws.
        return callReplicatorGetBlobInfo(postRequest);
    }

    /**
     * GET {remote artifactory url}/api/replicator/local/details
     */
    @Override
    public String fetchRemoteReplicatorUrl(String remoteArtifactorBaseUrl, String authToken) {

        // Built by plain string concatenation, unlike the UriBuilder used for the local calls.
        String url = remoteArtifactorBaseUrl + "/api/replicator/local/details";

        HttpGet getRequest = new HttpGet(url);
        // The caller passes the bare token and the Bearer prefix is added here, whereas replicate
        // and calcBlobInfo send auth exactly as given.
        getRequest.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + authToken);

        HttpEntity entity = null;
        int statusCode;
        try (CloseableHttpResponse response = httpClient.execute(getRequest)) {
            statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                // Assigned only on a 200, so the finally block consumes the response body only in
                // that case.
                entity = response.getEntity();
                ReplicatorDetailsResponse replicatorDetails = objectMapper.readValue(entity.getContent(),
                        ReplicatorDetailsResponse.class);
                return  replicatorDetails.getExternalUrl();
            }
        } catch (Exception e) {
            throw new ReplicatorException("Error fetching remote replicator url", e);
        } finally {
            EntityUtils.consumeQuietly(entity);
        }
        // Uses a different message prefix from the local calls; for example, a 404 gives
        // NotFoundException with the text "Failed fetching remote replicator, status: 404".
        throwAppropriateException(statusCode, "Failed fetching remote replicator");
        // Never reached; it is there because the compiler cannot see that
        // throwAppropriateException always throws.
        return null;
    }

    private String getLocalReplicatorUrl() {
        return replicatorDetails.getInternalBaseUrl();
    }

    // Used by calcBlobInfo. It follows the same flow as fetchRemoteReplicatorUrl but parses a
    // ReplicatorCalcBlobInfoResponse and returns its blob info.
    private ReplicatorBlobInfo callReplicatorGetBlobInfo(HttpPost postRequest) {
        HttpEntity entity = null;
        int statusCode;
        try (CloseableHttpResponse response = httpClient.execute(postRequest)) {
            statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                entity = response.getEntity();
                ReplicatorCalcBlobInfoResponse calcBlobInfoResponse = objectMapper.readValue(entity.getContent(),
                        ReplicatorCalcBlobInfoResponse.class);
                return calcBlobInfoResponse.getBlobInfo();
            }
        } catch (Exception e) {
            throw new ReplicatorException("Error calling replicator", e);
        } finally {
            EntityUtils.consumeQuietly(entity);
        }
        throwAppropriateException(statusCode);
        return null;
    }

    // Translate the response HTTP status to an Exception that (typically) represents the same status.
    private void throwAppropriateException(int statusCode) throws RuntimeException {
        throwAppropriateException(statusCode, "Unexpected response from replicator");
    }

    // Checks 403, 401, 404 and 400 in turn, and any other status becomes a ReplicatorException;
    // for example, a 500 through the one-argument overload gives the text "Unexpected response
    // from replicator, status: 500".
    private void throwAppropriateException(int statusCode, String message) throws RuntimeException {
        String error = message + ", status: " + statusCode;
        if (statusCode == HttpStatus.SC_FORBIDDEN) {
            throw new ForbiddenException(error);
        }
        if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
            throw new UnauthorizedException(error);
        }
        if (statusCode == HttpStatus.SC_NOT_FOUND) {
            throw new NotFoundException(error);
        }
        if (statusCode == HttpStatus.SC_BAD_REQUEST) {
            throw new BadRequestException(error);
        }
        throw new ReplicatorException(error);
    }

    // Serializes the DTO to a JSON string entity; a serialization failure is logged with its
    // cause, but the ReplicatorException thrown carries no cause.
    private HttpEntity createHttpEntity(Object pojo) {
        try {
            return new StringEntity(objectMapper.writeValueAsString(pojo), ContentType.APPLICATION_JSON);
        } catch (Exception e) {
            log.error("Error calling replicator", e);
            throw new ReplicatorException("Error calling replicator");
        }
    }

    /**
     * Saves the details for the local replicator
     * @param registrationRequest Registration details request.
     * @return ReplicatorDetails
     */
    @Override
    public ReplicatorDetails register(final ReplicatorRegistrationRequest registrationRequest) {
        // Logs the whole request object through its toString.
        log.info("Replicator registration: {}", registrationRequest);
        // Replaces any earlier details in a single reference write; later replicate and
        // calcBlobInfo calls use the new internal URL.
        replicatorDetails = ReplicatorDetails.builder().
                externalBaseUrl(registrationRequest.getExternalBaseUrl()).
                internalBaseUrl(registrationRequest.getInternalBaseUrl()).
                build();
        return replicatorDetails;

    }

    @Override
    public void destroy() {
        // Releases the pooled connections of the client built in init; the next init builds a new one.
        HttpClientUtils.closeQuietly(httpClient);
    }

    // Does nothing; isInterested below returns false.
    @Override
    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {

    }

    // Returns false for every pair of versions.
    @Override
    public boolean isInterested(CompoundVersionDetails source, CompoundVersionDetails target) {
        return false;
    }

    // A configuration reload leaves the client, the details and the config file unchanged.
    @Override
    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {

    }

    @Override
    public String getExternalUrl() {
        // Returns null before the first register call.
        return replicatorDetails == null ? null : replicatorDetails.getExternalBaseUrl();
    }

    // Resolves the bundled replicator home and wraps I/O failures in a ReplicatorException that
    // names that directory; runtime failures pass through unwrapped.
    private void createReplicatorConfigFile() {
        try {
            replicatorDir = ArtifactoryHome.get().getBundledReplicatorHomeDir().toPath();
            createReplicatorConfigFile(replicatorDir);
        } catch (IOException e) {
            throw new ReplicatorException("Couldn't create replicator config file in: " + replicatorDir, e);
        }
    }

    private void createReplicatorConfigFile(Path replicatorDir) throws IOException {

        // Fixed location: the replicator home, then etc, then replicator.artifactory.yaml.
        Path configFile = Paths.get(replicatorDir + "/" + ETC_DIR_NAME + "/" + REPLICATOR_CONFIG_FILE_NAME);
        // An existing file is kept as it is, so a token is requested only when the file is first
        // written.
        if (Files.exists(configFile)) {
            return; //already exists
        }
        FileUtils.createDirectory(new File(replicatorDir + "/" + ETC_DIR_NAME));
        // The empty file is created before the token is requested and the YAML is written. It is
        // deleted again if either fails, so the next start writes it anew.
        Files.createFile(configFile);

        try {
            String token = getToken();
            // Points the replicator at this server on localhost through the configured port; the
            // token above grants it access.
            String artiUrl = "http://localhost:" + ConstantValues.artifactoryLocalPortForReplicator.getInt() + "/artifactory";

            ReplicatorConfig replicatorConfig = ReplicatorConfig.builder().baseUrl(artiUrl).accessToken(token).build();
            // The YAML holds baseUrl and accessToken, taken from the ReplicatorConfig fields.
            YamlUtils.getInstance().writeValue(configFile.toFile(), replicatorConfig);
        } catch (IOException | RuntimeException e) {
            // Removing the empty file undoes the createFile step, so the exists check above will
            // not skip the write on the next start; the original exception is rethrown unchanged.
            Files.deleteIfExists(configFile);
            throw e;
        }
    }


    // Creates a token for the subject "replicator" with a single scope, the service id followed by
    // ":admin", and returns its value.
    private String getToken() {
        UserTokenSpec tokenSpec = UserTokenSpec.create("replicator").
                scope(Stream.of(accessService.getArtifactoryServiceId() + ":admin").collect(Collectors.toList()));
        tokenSpec = (UserTokenSpec)tokenSpec.expiresIn(0L);
        CreatedTokenInfo tokenInfo = accessService.createToken(tokenSpec);
        return tokenInfo.getTokenValue();
    }
}
