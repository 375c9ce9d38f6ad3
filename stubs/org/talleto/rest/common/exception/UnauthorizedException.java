// Stand-in for the host server's common REST "unauthorized" (401) exception.
package org.talleto.rest.common.exception;

import org.talleto.rest.exception.RestException;

public class UnauthorizedException extends RestException {

    public UnauthorizedException(String message) {
        super(401, message);
    }
}
