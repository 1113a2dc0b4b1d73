/*
 * Sends HTTP requests to one fixed scheme, host and port through a shared Apache client, writing
 * request bodies and reading response bodies as JSON with a Jackson mapper. The executor's factory
 * methods pass its settings to a new request object for each call. Callers add query parameters
 * and headers, then call an execute method. That method builds the URI, creates the request for
 * its HTTP method, attaches the headers (and, for body requests, a JSON entity) and wraps it all
 * in an ExecutableRequest. The ExecutableRequest sends it, reads the body as a string, turns 4xx
 * and 5xx statuses into unchecked exceptions, and otherwise returns the raw or parsed body with
 * the response.
 */
package com.jalnelin.common.http.apache;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.jalnelin.common.media.MimeType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.jalnelin.common.databind.Mapper.makeLaxMapper;
import static com.jalnelin.common.stream.MoreCollectors.toImmutableList;

/**
 * Wrapper around HttpClient to prevent us from having to write this boilerplate every time.
 *
 * For example, to make a GET request:
 *
 *      HttpExecutor executor = HttpExecutor.builder()
 *              .withHttpClient(httpClient)
 *              .withHost("api.example")
 *              .build();
 *
 *      Foo foo = executor.get("some/path")
 *              .addParameter("param1", "bazinga!")
 *              .addHeader("X-Stuff", "yay")
 *              .execute(Foo.class);
 */
public class HttpExecutor {

    /**
     * Shared by every request this executor creates; the code here closes each response but never
     * the client itself.
     */
    private final CloseableHttpClient httpClient;
    private final String host;
    /**
     * Never null once constructed, because the constructor falls back to the scheme's default
     * port.
     */
    private final Integer port;
    private final String scheme;
    private final ObjectMapper objectMapper;

    /**
     * All validation happens here at build time: a missing client or host throws
     * NullPointerException, and a scheme other than exactly "http" or "https" throws
     * IllegalArgumentException. The check is case-sensitive, so "HTTPS" is rejected. A null or
     * empty scheme means http. Examples: scheme "https" with no port gives port 443; no scheme and
     * no port gives http on 80; scheme "https" with port 8443 keeps 8443.
     */
    private HttpExecutor(Builder builder) {
        this.httpClient = checkNotNull(builder.httpClient);
        this.host = checkNotNull(builder.host);
        if (!Strings.isNullOrEmpty(builder.scheme)) {
            checkArgument(builder.scheme.equals("http") || builder.scheme.equals("https"), "Only http or https scheme allowed");
            this.scheme = builder.scheme;
        } else {
            this.scheme = "http";
        }
        if (builder.port != null) {
            this.port = builder.port;
        } else {
            this.port = scheme.equals("https") ? 443 : 80;
        }
        // With no mapper supplied, one from makeLaxMapper is used for both request serialization
        // and response parsing.
        this.objectMapper = builder.objectMapper != null ? builder.objectMapper : makeLaxMapper();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Equivalent to the builder with client, host and port only, so the scheme is always http here
     * and a null port becomes 80.
     */
    @Deprecated
    public static HttpExecutor create(CloseableHttpClient httpClient, String host, @Nullable Integer port) {
        return builder()
            .withHttpClient(httpClient)
            .withHost(host)
            .withPort(port)
            .build();
    }

    /**
     * Same as the three-argument form; a null mapper falls back to makeLaxMapper.
     */
    @Deprecated
    public static HttpExecutor create(CloseableHttpClient httpClient, String host, @Nullable Integer port, @Nullable ObjectMapper objectMapper) {
        return builder()
            .withHttpClient(httpClient)
            .withHost(host)
            .withPort(port)
            .withObjectMapper(objectMapper)
            .build();
    }

    /**
     * Each call returns a new request object with its own parameter and header collections, so
     * requests from one executor never share added state.
     */
    public GetRequest get(String path) {
        return new GetRequest(path, httpClient, host, port, scheme, objectMapper);
    }

    public PutRequest put(String path) {
        return new PutRequest(path, httpClient, host, port, scheme, objectMapper);
    }

    public PostRequest post(String path) {
        return new PostRequest(path, httpClient, host, port, scheme, objectMapper);
    }

    public DeleteRequest delete(String path) {
        return new DeleteRequest(path, httpClient, host, port, scheme, objectMapper);
    }

    public HeadRequest head(String path) {
        return new HeadRequest(path, httpClient, host, port, scheme, objectMapper);
    }

    /**
     * The entity must be non-null (checked in BodyRequest's constructor). It is kept by reference
     * and serialized only when an execute method runs, so changes made to it before then are what
     * gets sent.
     */
    public <T> GetRequestWithBody<T> get(String path, T entity) {
        return new GetRequestWithBody<>(path, entity, httpClient, host, port, scheme, objectMapper);
    }

    public <T> PutRequestWithBody<T> put(String path, T entity) {
        return new PutRequestWithBody<>(path, entity, httpClient, host, port, scheme, objectMapper);
    }

    public <T> PostRequestWithBody<T> post(String path, T entity) {
        return new PostRequestWithBody<>(path, entity, httpClient, host, port, scheme, objectMapper);
    }

    public <T> DeleteRequestWithBody<T> delete(String path, T entity) {
        return new DeleteRequestWithBody<>(path, entity, httpClient, host, port, scheme, objectMapper);
    }

    public <T> HeadRequestWithBody<T> head(String path, T entity) {
        return new HeadRequestWithBody<>(path, entity, httpClient, host, port, scheme, objectMapper);
    }

    /**
     * Mutable builder-style request. Every execute call rebuilds the URI and request from the
     * current parameters and headers, so executing twice sends two requests, and anything added in
     * between is included in the second.
     */
    public static abstract class BaseRequest {

        private final String host;
        private final Integer port;
        private final String scheme;
        protected final ObjectMapper objectMapper;
        private final String path;
        /**
         * Linked keys with list values keep insertion order and allow a key to repeat; makeURI
         * relies on this ordering.
         */
        private final Multimap<String, String> params = MultimapBuilder.linkedHashKeys().arrayListValues().build();
        /**
         * A list rather than a map, so the same header name can be added several times and each
         * becomes its own header on the request.
         */
        private final List<Header> headers = new ArrayList<>();
        protected final CloseableHttpClient client;

        /**
         * Private, so only the nested subclasses can create requests; every argument is required,
         * and the executor always supplies a non-null port.
         */
        private BaseRequest(
                String path,
                CloseableHttpClient client,
                String host,
                Integer port,
                String scheme,
                ObjectMapper objectMapper
        ) {
            this.path = checkNotNull(path);
            this.client = checkNotNull(client);
            this.host = checkNotNull(host);
            this.port = checkNotNull(port);
            this.scheme = checkNotNull(scheme);
            this.objectMapper = checkNotNull(objectMapper);
        }

        /**
         * Starts the URI from scheme, host and port only; makeURI then adds the path and query.
         */
        protected URIBuilder makeBaseURIBuilder() {
            return new URIBuilder()
                    .setScheme(scheme)
                    .setHost(host)
                    .setPort(port);
        }

        /**
         * Keys are emitted in the order first added, and repeated keys stay repeated with their values
         * together in insertion order. For example, adding a=1, b=2 then a=3 gives ?a=1&a=3&b=2.
         */
        protected URI makeURI() {
            // A URISyntaxException from a malformed path or parameter is rethrown unchecked, so it
            // surfaces from execute as a RuntimeException.
            try {
                return makeBaseURIBuilder()
                        .setPath(path)
                        .setParameters(params
                                .entries()
                                .stream()
                                .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
                                .collect(toImmutableList()))
                        .build();
            } catch (URISyntaxException e) {
                throw Throwables.propagate(e);
            }
        }

        /**
         * Null values are skipped, so optional parameters can be passed without checks; other
         * values are stored via toString, e.g. Integer 5 becomes "5". The return type is
         * BaseRequest, but BodyRequest overrides the execute methods, so executing after chaining
         * still sends the body.
         */
        public BaseRequest addParameter(String key, @Nullable Object value) {
            if (value == null) return this;
            this.params.put(key, value.toString());
            return this;
        }

        /**
         * Skips null values the same way addParameter does.
         */
        public BaseRequest addHeader(String key, @Nullable Object value) {
            if (value == null) return this;
            this.headers.add(new BasicHeader(key, value.toString()));
            return this;
        }

        /**
         * The only per-method difference for plain requests: each subclass returns the Apache
         * request class for its HTTP method.
         */
        protected abstract HttpRequestBase makeRequest(URI uri);

        /**
         * The URI is built first from the parameters as they are now, then the request is created
         * and the headers attached; no entity is set on this path.
         */
        private ExecutableRequest makeExecutableRequest() {
            return new ExecutableRequest(
                    addHeaders(makeRequest(makeURI())),
                    client,
                    objectMapper
            );
        }

        /**
         * Generic so that body requests keep their entity-enclosing type and can still call
         * setEntity afterwards.
         */
        protected <T extends HttpRequestBase> T addHeaders(T request) {
            for (Header header : headers) {
                request.addHeader(header);
            }
            return request;
        }

        /**
         * Sends the request and discards the body; 4xx and 5xx statuses still throw.
         */
        public void execute() {
            executeWithResponse();
        }

        public ResponseWrapper<String> executeWithResponse() {
            return makeExecutableRequest().executeWithResponse();
        }

        /**
         * Parses the response body as JSON into responseClass with this request's mapper.
         */
        public <T> T execute(Class<T> responseClass) {
            return executeWithResponse(responseClass).getBody();
        }

        public <T> ResponseWrapper<T> executeWithResponse(Class<T> responseClass) {
            return makeExecutableRequest().executeWithResponse(responseClass);
        }

    }

    /**
     * Like the other plain subclasses below, this differs only in the request class that
     * makeRequest returns.
     */
    public static class GetRequest extends BaseRequest {
        private GetRequest(
                String path,
                CloseableHttpClient client,
                String host,
                Integer port,
                String scheme,
                ObjectMapper objectMapper
        ) {
            super(path, client, host, port, scheme, objectMapper);
        }

        protected HttpRequestBase makeRequest(URI uri) {
            return new HttpGet(uri);
        }
    }

    public static class PutRequest extends BaseRequest {
        private PutRequest(
                String path,
                CloseableHttpClient client,
                String host,
                Integer port,
                String scheme,
                ObjectMapper objectMapper
        ) {
            super(path, client, host, port, scheme, objectMapper);
        }

        protected HttpRequestBase makeRequest(URI uri) {
            return new HttpPut(uri);
        }
    }

    public static class PostRequest extends BaseRequest {
        private PostRequest(
                String path,
                CloseableHttpClient client,
                String host,
                Integer port,
                String scheme,
                ObjectMapper objectMapper
        ) {
            super(path, client, host, port, scheme, objectMapper);
        }

        protected HttpRequestBase makeRequest(URI uri) {
            return new HttpPost(uri);
        }
    }

    public static class DeleteRequest extends BaseRequest {
        private DeleteRequest(
                String path,
                CloseableHttpClient client,
                String host,
                Integer port,
                String scheme,
                ObjectMapper objectMapper
        ) {
            super(path, client, host, port, scheme, objectMapper);
        }

        protected HttpRequestBase makeRequest(URI uri) {
            return new HttpDelete(uri);
        }
    }

    public static class HeadRequest extends BaseRequest {
        private HeadRequest(
                String path,
                CloseableHttpClient client,
                String host,
                Integer port,
                String scheme,
                ObjectMapper objectMapper
        ) {
            super(path, client, host, port, scheme, objectMapper);
        }

        protected HttpRequestBase makeRequest(URI uri) {
            return new HttpHead(uri);
        }
    }

    /**
     * Private, so callers only see its public subclasses. It overrides every execute method
     * because the base class's path never attaches an entity.
     */
    private static abstract class BodyRequest<T> extends BaseRequest {

        private final T entity;

        private BodyRequest(
                String path,
                T entity,
                CloseableHttpClient client,
                String host,
                Integer port,
                String scheme,
                ObjectMapper objectMapper
        ) {
            super(path, client, host, port, scheme, objectMapper);
            // A null entity fails here, when the request is created, not later during execution.
            this.entity = checkNotNull(entity);
        }

        /**
         * Narrowed return type so makeExecutableRequestWithEntity can set the JSON entity on the
         * result.
         */
        protected abstract HttpEntityEnclosingRequestBase makeRequest(URI uri);

        public void execute() {
            executeWithResponse();
        }

        /**
         * JsonProcessingException is checked, so serialization failures are rethrown unchecked to
         * keep the same signature as the base method.
         */
        public ResponseWrapper<String> executeWithResponse() {
            try {
                return makeExecutableRequestWithEntity().executeWithResponse();
            } catch (JsonProcessingException e) {
                throw Throwables.propagate(e);
            }
        }

        public <S> S execute(Class<S> responseClass) {
            return executeWithResponse(responseClass).getBody();
        }

        public <S> ResponseWrapper<S> executeWithResponse(Class<S> responseClass) {
            try {
                return makeExecutableRequestWithEntity().executeWithResponse(responseClass);
            } catch (JsonProcessingException e) {
                throw Throwables.propagate(e);
            }
        }

        /**
         * The entity is serialized before the request is built, so a serialization failure throws
         * before any request object exists.
         */
        private ExecutableRequest makeExecutableRequestWithEntity() throws JsonProcessingException {
            BasicHttpEntity json = makeJsonEntity(entity);
            HttpEntityEnclosingRequestBase request = addHeaders(makeRequest(makeURI()));
            request.setEntity(json);
            return new ExecutableRequest(
                    request,
                    client,
                    objectMapper
            );
        }

        /**
         * BasicHttpEntity reads from a stream once, so each execute call builds a fresh entity
         * from newly serialized bytes instead of reusing one.
         */
        private BasicHttpEntity makeJsonEntity(T thing)
                throws JsonProcessingException {
            BasicHttpEntity entity = new BasicHttpEntity();
            byte[] jsonBytes = objectMapper.writeValueAsBytes(thing);
            entity.setContent(new ByteArrayInputStream(jsonBytes));
            // Declares the exact byte count of the serialized JSON.
            entity.setContentLength(jsonBytes.length);
            entity.setContentType(MimeType.APPLICATION_JSON.toString());
            return entity;
        }

    }

    public static class PostRequestWithBody<T> extends BodyRequest<T> {
        private PostRequestWithBody(
                String path,
                T entity,
                CloseableHttpClient client,
                String host,
                Integer port,
                String scheme,
                ObjectMapper objectMapper
        ) {
            super(path, entity, client, host, port, scheme, objectMapper);
        }

        protected HttpEntityEnclosingRequestBase makeRequest(URI uri) {
            return new HttpPost(uri);
        }
    }

    public static class PutRequestWithBody<T> extends BodyRequest<T> {
        private PutRequestWithBody(
                String path,
                T entity,
                CloseableHttpClient client,
                String host,
                Integer port,
                String scheme,
                ObjectMapper objectMapper
        ) {
            super(path, entity, client, host, port, scheme, objectMapper);
        }

        protected HttpEntityEnclosingRequestBase makeRequest(URI uri) {
            return new HttpPut(uri);
        }
    }

    /**
     * Sends a GET request that carries a JSON body.
     */
    public static class GetRequestWithBody<T> extends BodyRequest<T> {
        private GetRequestWithBody(
                String path,
                T entity,
                CloseableHttpClient client,
                String host,
                Integer port,
                String scheme,
                ObjectMapper objectMapper
        ) {
            super(path, entity, client, host, port, scheme, objectMapper);
        }

        /**
         * HttpGet cannot carry an entity in Apache's API, so an anonymous entity-enclosing request
         * that reports the GET method name is used instead.
         */
        protected HttpEntityEnclosingRequestBase makeRequest(URI uri) {
            HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
                @Override
                public String getMethod() {
                    return HttpGet.METHOD_NAME;
                }
            };
            // The URI is set afterwards because the base request class is built with the
            // no-argument constructor.
            request.setURI(uri);
            return request;
        }
    }

    /**
     * Sends a DELETE request that carries a JSON body.
     */
    public static class DeleteRequestWithBody<T> extends BodyRequest<T> {
        private DeleteRequestWithBody(
                String path,
                T entity,
                CloseableHttpClient client,
                String host,
                Integer port,
                String scheme,
                ObjectMapper objectMapper
        ) {
            super(path, entity, client, host, port, scheme, objectMapper);
        }

        /**
         * Same pattern as GetRequestWithBody, because HttpDelete also cannot hold an entity.
         */
        protected HttpEntityEnclosingRequestBase makeRequest(URI uri) {
            HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
                @Override
                public String getMethod() {
                    return HttpDelete.METHOD_NAME;
                }
            };
            request.setURI(uri);
            return request;
        }
    }

    /**
     * Sends a HEAD request that carries a JSON body.
     */
    public static class HeadRequestWithBody<T> extends BodyRequest<T> {
        private HeadRequestWithBody(
                String path,
                T entity,
                CloseableHttpClient client,
                String host,
                Integer port,
                String scheme,
                ObjectMapper objectMapper
        ) {
            super(path, entity, client, host, port, scheme, objectMapper);
        }

        /**
         * Since executeInternal matches on getMethod, this request's response content is treated
         * as empty just like a plain HEAD's.
         */
        protected HttpEntityEnclosingRequestBase makeRequest(URI uri) {
            HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
                @Override
                public String getMethod() {
                    return HttpHead.METHOD_NAME;
                }
            };
            request.setURI(uri);
            return request;
        }
    }

    /**
     * Holds one fully built request plus the client and mapper needed to send it. Its constructor
     * is private, so only the request classes above create it, one per execute call.
     */
    public static class ExecutableRequest {

        private final HttpUriRequest request;
        private final CloseableHttpClient client;
        private final ObjectMapper objectMapper;

        private ExecutableRequest(
                HttpUriRequest request,
                CloseableHttpClient client,
                ObjectMapper objectMapper
        ) {
            this.request = checkNotNull(request);
            this.client = checkNotNull(client);
            this.objectMapper = checkNotNull(objectMapper);
        }

        public void execute() {
            executeWithResponse();
        }

        public ResponseWrapper<String> executeWithResponse() {
            // Identity leaves the body as the raw string, which is null for HEAD or entity-less
            // responses.
            return executeInternal(Function.identity());
        }

        public <U> U execute(Class<U> responseClass) {
            return executeWithResponse(responseClass).getBody();
        }

        public <U> ResponseWrapper<U> executeWithResponse(Class<U> responseClass) {
            // Parsing runs only after the status check in executeInternal, so 4xx and 5xx bodies
            // never reach the mapper.
            return executeInternal(content -> parseResponse(content, responseClass));
        }

        /**
         * Jackson's IOException is rethrown unchecked.
         */
        private <U> U parseResponse(String content, Class<U> responseClass) {
            try {
                return objectMapper.readValue(content, responseClass);
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }

        /**
         * The response is closed by try-with-resources once the body has been read and
         * transformed. The wrapper therefore receives a closed response whose entity is already
         * consumed; its status and headers are what remain useful.
         */
        private <U> ResponseWrapper<U> executeInternal(Function<String, U> transformResponseBody) {
            try (CloseableHttpResponse response = client.execute(request)) {
                HttpEntity responseEntity = response.getEntity();
                // HEAD responses, and others without an entity such as a 204, have no body, so the
                // content stays null. The null content also reaches the error messages and the body
                // transformation.
                String content = request.getMethod().equals(HttpHead.METHOD_NAME) || responseEntity == null ?
                    null :
                    IOUtils.toString(responseEntity.getContent());
                // The body is read before the status check so error messages can include it.
                // Examples: 404 throws IllegalArgumentException; 503 throws a RuntimeException
                // wrapping HttpException; 200, 204 and 302 fall through to the transformation.
                final int status = response.getStatusLine().getStatusCode();
                if (status >= 400 && status < 500) {
                    throw new IllegalArgumentException(String.format("Got invalid server response: %s", content));
                }
                if (status >= 500) {
                    // HttpException is checked, so Throwables.propagate wraps it in a
                    // RuntimeException.
                    throw Throwables.propagate(new HttpException(String.format("Got invalid server response: %s", content)));
                }
                return new ResponseWrapper<>(response, transformResponseBody.apply(content));
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }

    }

    /**
     * All fields start null; required values are checked only when build creates the executor.
     */
    public final static class Builder {
        private CloseableHttpClient httpClient;
        private String host;
        private Integer port;
        private String scheme;
        private ObjectMapper objectMapper;

        private Builder() {
        }

        /**
         * No validation here; a null client is rejected by build.
         */
        public Builder withHttpClient(CloseableHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder withHost(String host) {
            this.host = host;
            return this;
        }

        public Builder withPort(@Nullable Integer port) {
            this.port = port;
            return this;
        }

        /**
         * Null or empty leaves the scheme at http.
         */
        public Builder withScheme(@Nullable String scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder withObjectMapper(@Nullable ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
            return this;
        }

        /**
         * The executor copies the builder's values into final fields, so changing the builder
         * after build does not affect executors already built.
         */
        public HttpExecutor build() {
            return new HttpExecutor(this);
        }
    }

}
