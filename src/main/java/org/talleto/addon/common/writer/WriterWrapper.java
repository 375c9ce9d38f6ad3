/*
 * Pairs a text writer with an id and a byte counter, so one thread can record progress while
 * another writes status lines. Each write appends CRLF and flushes so the line goes out at once.
 * Writes are synchronized so lines don't interleave, and the atomic counter needs no lock.
 */
package org.talleto.addon.common.writer;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

public class WriterWrapper implements Closeable {

    @Getter
    private String id;
    private Writer writer;
    private AtomicLong bytesTransferred;

    public WriterWrapper(String id, Writer writer) {
        this.id = id;
        this.writer = writer;
        this.bytesTransferred = new AtomicLong();
    }

    public synchronized void write(String response) throws IOException {
        writer.write(response + "\r\n");
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    public long getBytesTransferred() {
        return bytesTransferred.get();
    }

    public void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred.set(bytesTransferred);
    }
}
