// Stand-in for the host server's REST exception carrying an HTTP status code.
package org.talleto.rest.exception;

public class RestException extends RuntimeException {

    private final int statusCode;

    public RestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
