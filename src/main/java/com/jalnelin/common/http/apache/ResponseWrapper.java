/*
 * Pairs the HTTP response with its body as converted by the executor: raw string, parsed object,
 * or null.
 */
package com.jalnelin.common.http.apache;

import org.apache.http.HttpResponse;

public class ResponseWrapper<U> {

    private final HttpResponse response;
    private final U body;

    public ResponseWrapper(HttpResponse response, U body) {
        this.response = response;
        this.body = body;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public U getBody() {
        return body;
    }

}
