/*
 * Receives a request's result code, its message and the parsed bean, which is null unless the
 * request succeeded.
 */
package com.app.devlib.biz;

public interface BizCallback<T> {
    void onResult(int code, String message, T bean);
}
