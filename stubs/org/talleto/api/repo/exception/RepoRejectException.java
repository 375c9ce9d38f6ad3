// Stand-in for the host server's exception for a request a repository refused.
package org.talleto.api.repo.exception;

public class RepoRejectException extends Exception {

    public RepoRejectException(String message) {
        super(message);
    }
}
