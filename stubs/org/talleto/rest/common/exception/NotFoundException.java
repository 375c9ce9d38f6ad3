// Stand-in for the host server's common REST "not found" (404) exception.
package org.talleto.rest.common.exception;

import org.talleto.rest.exception.RestException;

public class NotFoundException extends RestException {

    public NotFoundException(String message) {
        super(404, message);
    }
}
