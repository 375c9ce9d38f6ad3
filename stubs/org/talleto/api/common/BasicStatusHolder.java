// Stand-in for the host server's basic status holder: collects status, warning and error entries.
package org.talleto.api.common;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ch.qos.logback.classic.Level;
import org.slf4j.Logger;
import org.talleto.common.MutableStatusHolder;
import org.talleto.common.StatusEntry;

public class BasicStatusHolder implements MutableStatusHolder {

    private static final int CODE_OK = 200;
    private static final int CODE_INTERNAL_ERROR = 500;

    private final List<StatusEntry> entries = new ArrayList<>();

    @Override
    public void status(String message, Logger log) {
        add(new StatusEntry(StatusEntry.Level.INFO, message, CODE_OK, null));
        if (log != null) {
            log.info(message);
        }
    }

    public void warn(String message, Logger log) {
        add(new StatusEntry(StatusEntry.Level.WARNING, message, CODE_OK, null));
        if (log != null) {
            log.warn(message);
        }
    }

    @Override
    public void error(String message, int statusCode, Logger log) {
        add(new StatusEntry(StatusEntry.Level.ERROR, message, statusCode, null));
        if (log != null) {
            log.error(message);
        }
    }

    @Override
    public void error(String message, Throwable throwable, Logger log) {
        add(new StatusEntry(StatusEntry.Level.ERROR, message, CODE_INTERNAL_ERROR, throwable));
        if (log != null) {
            log.error(message, throwable);
        }
    }

    @Override
    public void errorWithDifferentLogLevel(String message, int statusCode, Throwable throwable, Logger log,
            Level logLevel) {
        add(new StatusEntry(StatusEntry.Level.ERROR, message, statusCode, throwable));
        if (log == null) {
            return;
        }
        int level = logLevel == null ? Level.ERROR_INT : logLevel.toInt();
        if (level >= Level.ERROR_INT) {
            log.error(message, throwable);
        } else if (level >= Level.WARN_INT) {
            log.warn(message, throwable);
        } else if (level >= Level.INFO_INT) {
            log.info(message, throwable);
        } else if (level >= Level.DEBUG_INT) {
            log.debug(message, throwable);
        } else {
            log.trace(message, throwable);
        }
    }

    protected synchronized void add(StatusEntry entry) {
        entries.add(entry);
    }

    @Override
    public synchronized boolean isError() {
        return entries.stream().anyMatch(StatusEntry::isError);
    }

    public synchronized boolean hasWarnings() {
        return entries.stream().anyMatch(StatusEntry::isWarning);
    }

    public synchronized List<StatusEntry> getErrors() {
        return entries.stream().filter(StatusEntry::isError).collect(Collectors.toList());
    }

    /** The last error entry, or null when there is none. */
    public synchronized StatusEntry getLastError() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).isError()) {
                return entries.get(i);
            }
        }
        return null;
    }

    /**
     * The first error with the highest status code; with no errors, an OK entry carrying the
     * status message.
     */
    public synchronized StatusEntry getMostImportantErrorStatusCode() {
        StatusEntry result = null;
        for (StatusEntry entry : entries) {
            if (entry.isError() && (result == null || entry.getStatusCode() > result.getStatusCode())) {
                result = entry;
            }
        }
        return result != null ? result : new StatusEntry(StatusEntry.Level.INFO, getStatusMsg(), CODE_OK, null);
    }

    /** The message of the last error if any, otherwise of the last entry; null when empty. */
    public synchronized String getStatusMsg() {
        StatusEntry lastError = getLastError();
        if (lastError != null) {
            return lastError.getMessage();
        }
        return entries.isEmpty() ? null : entries.get(entries.size() - 1).getMessage();
    }
}
