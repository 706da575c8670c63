/*
 * Replacement of the maker's HTTP library (not served): a request that failed after its retries.
 */
package org.velreren.net.exception;

public class HttpException extends Exception {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
