/*
 * A Volley request whose result pairs a body decoded by a subclass with the HTTP status code.
 * Volley calls parseNetworkResponse off the main thread. That method calls parseResponseBody and
 * attaches the cache headers. deliverResponse then passes the result to the stored listener, and
 * getBody supplies the bytes to send.
 */
package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A Volley request that sends the given body and hands its listener a {@link CernResponse} with the
 * body that {@link #parseResponseBody(NetworkResponse)} reads.
 */
public abstract class CernRequest<T> extends Request<CernResponse<T>> {

    private final Response.Listener<CernResponse<T>> listener;
    private final byte[] requestBody;

    public CernRequest(int method, String url, Response.Listener<CernResponse<T>> listener,
                       Response.ErrorListener errorListener, byte[] requestBody, Context context) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
    }

    /**
     * Subclasses turn the raw response bytes into T. Whatever this returns, null included, becomes
     * the CernResponse body.
     */
    protected abstract T parseResponseBody(NetworkResponse response);

    @Override
    protected Response<CernResponse<T>> parseNetworkResponse(NetworkResponse response) {
        // Every response that reaches this point is wrapped as a success. The status code is kept
        // so that listeners can still tell statuses apart.
        return Response.success(new CernResponse<>(parseResponseBody(response), response.statusCode),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(CernResponse<T> response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        // Returns the array given to the constructor as it is.
        return requestBody;
    }
}
