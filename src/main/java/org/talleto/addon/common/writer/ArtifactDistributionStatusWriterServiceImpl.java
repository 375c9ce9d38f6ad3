/*
 * Keeps a concurrent map from generated ids to UTF-8 writer wrappers, so that a scheduled job can
 * periodically stream in-progress JSON lines to each registered stream. Each line carries the
 * latest byte count reported for that stream. init schedules that job at the configured interval,
 * and destroy cancels it. A writer whose write fails during a round is dropped from the map after
 * the round; otherwise callers remove writers themselves. The generate methods return the closing
 * success or error response as JSON text for the caller to write.
 */
package org.talleto.addon.common.writer;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.rest.distribution.bundle.models.ReplicateFileResponse;
import org.talleto.common.ConstantValues;
import org.talleto.common.StatusEntry;
import org.talleto.config.CentralConfigKey;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.Reloadable;
import org.talleto.version.CompoundVersionDetails;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.security.util.ULID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Reloadable(beanClass = ArtifactDistributionStatusWriterService.class,
        initAfter = {TaskService.class, InternalRepositoryService.class},
        listenOn = CentralConfigKey.none)
public class ArtifactDistributionStatusWriterServiceImpl implements ArtifactDistributionStatusWriterService {

    private static final Logger log = LoggerFactory
            .getLogger(ArtifactDistributionStatusWriterServiceImpl.class);
    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Keyed by wrapper id; it is concurrent because the job thread iterates over it while other
    // threads add, update and remove entries.
    private final ConcurrentHashMap<String, WriterWrapper> writers = new ConcurrentHashMap<>();

    @Autowired
    private TaskService taskService;

    public void init() {
        // The same setting, in seconds and converted to milliseconds, is passed twice, so a value
        // of 5 gives 5000 for both timing arguments.
        Task task = TaskUtils.createRepeatingTask(ArtifactDistributionStatusJob.class,
                TimeUnit.SECONDS.toMillis(ConstantValues.releaseBundleDistributeStreamingIntervalSecs.getInt()),
                TimeUnit.SECONDS.toMillis(ConstantValues.releaseBundleDistributeStreamingIntervalSecs.getInt()),
                "Artifact Distribution in-progress status writer");
        taskService.startTask(task, false);
    }

    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
    }

    public void destroy() {
        // Stops the repeating job started in init.
        taskService.cancelTasks(ArtifactDistributionStatusJob.class, true);
    }

    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {
    }

    @Override
    public WriterWrapper createAndAddWriter(OutputStream outputStream) {
        // The lowercased ULID text is the id the caller later passes to updateProgress.
        String id = ULID.random().toLowerCase();
        // Neither this method nor removeWriter closes the writer, so closing the stream is left to
        // the caller.
        WriterWrapper wrapper = new WriterWrapper(id, createWriter(outputStream));
        writers.put(id, wrapper);
        return wrapper;
    }

    private Writer createWriter(OutputStream outputStream) {
        return new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
    }

    @Override
    public void removeWriter(WriterWrapper wrapper) {
        // Only the map entry is dropped; an unknown id does nothing, and the underlying writer
        // stays open.
        writers.remove(wrapper.getId());
    }

    @Override
    public void updateProgress(String writerId, long bytesTransferred) {
        // A blank id means the transfer is not tracked, and the update is ignored, as is one for a
        // writer already removed.
        if (StringUtils.isNotBlank(writerId)) {
            Optional.ofNullable(writers.get(writerId)).ifPresent(w -> w.setBytesTransferred(bytesTransferred));
        }
    }

    @Override
    public void writeInProgressResponses() {
        // Failed writers are collected and removed after the loop instead of during it. The
        // finally block still removes those already seen failing if a runtime error escapes
        // mid-loop.
        Set<WriterWrapper> writersToRemove = new HashSet<>();
        try {
            for (WriterWrapper writerWrapper : writers.values()) {
                try {
                    // A writer with no progress reported yet sends 0, the counter's starting
                    // value.
                    writerWrapper.write(generateInProgressResponse(writerWrapper.getBytesTransferred()));
                } catch (IOException e) {
                    log.debug("Failed to write an in progress response while distributing artifact. writer id: " +
                            writerWrapper.getId(), e);
                    // Once removed, a writer gets no further in-progress lines.
                    writersToRemove.add(writerWrapper);
                }
            }
        } finally {
            writersToRemove.forEach(this::removeWriter);
        }
    }

    private String generateInProgressResponse(long bytesTransferred) throws IOException {
        ReplicateFileResponse response = new ReplicateFileResponse()
                .status(ReplicateFileResponse.Status.INPROGRESS)
                .bytesTransferred(bytesTransferred);
        return mapper.writeValueAsString(response);
    }

    @Override
    public String generateErrorResponse(BasicStatusHolder statusHolder, String fileTransactionId) throws IOException {
        // The most important error code decides the message. The first error entry with that code
        // is used, or the last error if none matches; with errors 404 and 500 and 500 most
        // important, the response has 500 and the 500 entry's message.
        int code = statusHolder.getMostImportantErrorStatusCode().getStatusCode();
        Optional<StatusEntry> statusEntry = statusHolder.getErrors().stream()
                .filter(e -> e.getStatusCode() == code)
                .findFirst();
        String message = statusEntry.orElseGet(statusHolder::getLastError).getMessage();
        ReplicateFileResponse response = new ReplicateFileResponse()
                .status(ReplicateFileResponse.Status.ERROR)
                .statusCode(code).message(message)
                .fileTransactionId(fileTransactionId);
        return mapper.writeValueAsString(response);
    }

    @Override
    public String generateSuccessResponse(BasicStatusHolder statusHolder, Long bytesTransferred) throws IOException {
        // Success uses the fixed code 200, the holder's status message and the final byte count
        // supplied by the caller.
        ReplicateFileResponse response = new ReplicateFileResponse()
                .status(ReplicateFileResponse.Status.COMPLETED)
                .statusCode(HttpStatus.SC_OK)
                .message(statusHolder.getStatusMsg())
                .bytesTransferred(bytesTransferred);
        return mapper.writeValueAsString(response);
    }
}
