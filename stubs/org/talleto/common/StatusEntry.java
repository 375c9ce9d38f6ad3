// Stand-in for the host server's status entry: one message collected by a status holder.
package org.talleto.common;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class StatusEntry {

    public enum Level {
        DEBUG, INFO, WARNING, ERROR
    }

    private final Level level;
    private final String message;
    private final int statusCode;
    private final Throwable exception;

    public StatusEntry(Level level, String message, int statusCode, Throwable exception) {
        this.level = level;
        this.message = message;
        this.statusCode = statusCode;
        this.exception = exception;
    }

    public boolean isError() {
        return level == Level.ERROR;
    }

    public boolean isWarning() {
        return level == Level.WARNING;
    }
}
