/*
 * Replacement of the maker's HTTP library (not served): the answer of one Request.
 */
package org.velreren.net.callback;

import org.velreren.net.exception.HttpException;

public interface IHttpCallback<T> {
    void onResponse(T response);

    void onErrorResponse(HttpException e);
}
