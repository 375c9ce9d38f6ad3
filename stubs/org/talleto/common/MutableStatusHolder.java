// Stand-in for the host server's writable status holder: only the members this library calls.
package org.talleto.common;

import ch.qos.logback.classic.Level;
import org.slf4j.Logger;

public interface MutableStatusHolder extends StatusHolder {

    void status(String message, Logger log);

    void error(String message, int statusCode, Logger log);

    void error(String message, Throwable throwable, Logger log);

    /** Records an error but logs it at {@code logLevel} instead of error level. */
    void errorWithDifferentLogLevel(String message, int statusCode, Throwable throwable, Logger log, Level logLevel);
}
