/*
 * Tests the distribution status writer service. Writers wrap output streams, and a background job
 * repeatedly writes one INPROGRESS JSON line per writer with its last reported byte count. Error
 * and success status holders become one-line JSON replies. The job's interval comes from the
 * releaseBundleDistributeStreamingIntervalSecs system property, read when init starts the job, so
 * a test changes it by setting the property and calling destroy then init. After each test the job
 * is restarted without the property, so the next test finds a running service.
 */
package org.talleto.addon.common.writer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.spring.StandInHost;

class ArtifactDistributionStatusWriterServiceImplTest {

    /**
     * Each line ends in CRLF; the %d is the byte count last given to updateProgress for that
     * writer.
     */
    private static final String IN_PROGRESS = "{\"status\":\"INPROGRESS\",\"bytesTransferred\":%d}\r\n";
    private final ArtifactDistributionStatusWriterService service =
            StandInHost.get().getBean(ArtifactDistributionStatusWriterService.class);

    @AfterEach
    void restartJob() {
        service.destroy();
        service.init();
    }

    @Test
    void jobWritesInProgressLinesUntilDestroyed() throws Exception {
        System.setProperty("releaseBundleDistributeStreamingIntervalSecs", "1");
        try {
            service.destroy();
            service.init();
        } finally {
            System.clearProperty("releaseBundleDistributeStreamingIntervalSecs");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WriterWrapper writer = service.createAndAddWriter(out);
        service.updateProgress(writer.getId(), 42);
        // Polls at most 100 times 50 ms, about five seconds, for the first line instead of
        // sleeping a fixed time.
        for (int i = 0; i < 100 && out.size() == 0; i++) {
            Thread.sleep(50);
        }
        service.destroy();
        int written = out.size();
        assertTrue(out.toString().startsWith(String.format(IN_PROGRESS, 42)), out.toString());
        // Waiting longer than the one-second interval after destroy proves the job has stopped:
        // the output must not grow.
        Thread.sleep(1500);
        assertEquals(written, out.size());
        service.removeWriter(writer);
    }

    @Test
    void writersAndResponses() throws Exception {
        // The job is stopped so that only the explicit writeInProgressResponses calls below write
        // anything.
        service.destroy();
        AtomicInteger failures = new AtomicInteger();
        service.createAndAddWriter(new OutputStream() {
            public void write(int b) throws IOException {
                failures.incrementAndGet();
                throw new IOException("closed");
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WriterWrapper writer = service.createAndAddWriter(out);
        service.writeInProgressResponses();
        service.writeInProgressResponses();
        // One write call in total means the failing stream is not written again on the second
        // pass, while the good writer gets both lines.
        assertEquals(1, failures.get());
        assertEquals(String.format(IN_PROGRESS, 0).repeat(2), out.toString());
        service.removeWriter(writer);
        service.updateProgress(writer.getId(), 5);
        service.writeInProgressResponses();
        // Once removed, the writer gets nothing more, from either updateProgress or another pass;
        // the size stays at the two earlier lines.
        assertEquals(2 * String.format(IN_PROGRESS, 0).length(), out.size());

        BasicStatusHolder errors = new BasicStatusHolder();
        errors.error("bad", 400, null);
        errors.error("worst", 500, null);
        errors.error("worst again", 500, null);
        // The reply uses the highest status code, and among equal codes the first error: 500 beats
        // 400, and "worst" comes before "worst again".
        assertEquals("{\"status\":\"ERROR\",\"statusCode\":500,\"message\":\"worst\",\"fileTransactionId\":\"tx\"}",
                service.generateErrorResponse(errors, "tx"));
        BasicStatusHolder done = new BasicStatusHolder();
        done.status("done", null);
        // A holder with no errors gives COMPLETED with code 200 and the byte count passed in, 7
        // here.
        assertEquals("{\"status\":\"COMPLETED\",\"statusCode\":200,\"message\":\"done\",\"bytesTransferred\":7}",
                service.generateSuccessResponse(done, 7L));
    }
}
