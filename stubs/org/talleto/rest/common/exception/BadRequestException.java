// Stand-in for the host server's common REST "bad request" (400) exception.
package org.talleto.rest.common.exception;

import org.talleto.rest.exception.RestException;

public class BadRequestException extends RestException {

    public BadRequestException(String message) {
        super(400, message);
    }
}
