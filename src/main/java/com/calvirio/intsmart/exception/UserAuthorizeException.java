/*
 * An unchecked exception with no message or cause, so only its type signals the failure.
 */
package com.calvirio.intsmart.exception;

public class UserAuthorizeException extends RuntimeException {
    public UserAuthorizeException() {
        super();
    }
}
