package com.ixravio.ion.request;

/**
 * The parsed body of a {@link CernRequest}'s answer, with its HTTP status code.
 */
public class CernResponse<T> {

    private final T body;
    private final int statusCode;

    public CernResponse(T body, int statusCode) {
        this.body = body;
        this.statusCode = statusCode;
    }

    public T getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
