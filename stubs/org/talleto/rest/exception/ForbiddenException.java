// Stand-in for the host server's REST "forbidden" (403) exception.
package org.talleto.rest.exception;

public class ForbiddenException extends RestException {

    public ForbiddenException(String message) {
        super(403, message);
    }
}
