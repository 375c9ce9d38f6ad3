// Stand-in for the host server's common REST "forbidden" (403) exception.
package org.talleto.rest.common.exception;

import org.talleto.rest.exception.RestException;

public class ForbiddenException extends RestException {

    public ForbiddenException(String message) {
        super(403, message);
    }
}
