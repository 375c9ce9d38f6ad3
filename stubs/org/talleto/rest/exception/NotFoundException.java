// Stand-in for the host server's REST "not found" (404) exception.
package org.talleto.rest.exception;

public class NotFoundException extends RestException {

    public NotFoundException(String message) {
        super(404, message);
    }
}
