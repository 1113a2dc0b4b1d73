package com.jalnelin.common.http.apache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HttpExecutorTest {

    public static class Foo {
        public String name;
    }

    private final CloseableHttpClient client = HttpClients.createDefault();
    private HttpServer server;
    private HttpExecutor executor;

    // What the server answers next, and what it saw last.
    private volatile int status = 200;
    private volatile String reply = "{\"name\":\"bar\",\"extra\":1}";
    private volatile String method;
    private volatile String uri;
    private volatile Headers headers;
    private volatile String body;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            boolean noBody = method.equals("HEAD") || status == 204;
            exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
            if (!noBody) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        executor = HttpExecutor.builder()
                .withHttpClient(client)
                .withHost("127.0.0.1")
                .withPort(server.getAddress().getPort())
                .build();
    }

    @After
    public void stopServer() throws IOException {
        server.stop(0);
        client.close();
    }

    /** Where a request from an executor built by the builder would go; the request is never sent. */
    private static String targetOf(HttpExecutor.Builder builder) {
        String[] target = new String[1];
        CloseableHttpClient capturing = HttpClients.custom().disableAutomaticRetries()
                .addInterceptorFirst((HttpRequestInterceptor) (request, context) -> {
                    target[0] = HttpClientContext.adapt(context).getTargetHost().toURI();
                    throw new IOException("not sent");
                })
                .build();
        try {
            builder.withHttpClient(capturing).withHost("api.example").build().get("x").execute();
            fail("the capturing client sends nothing");
        } catch (RuntimeException expected) {
        }
        return target[0];
    }

    @Test
    public void builderDefaultsSchemeAndPort() {
        assertEquals("http://api.example:80", targetOf(HttpExecutor.builder()));
        assertEquals("http://api.example:80", targetOf(HttpExecutor.builder().withScheme("")));
        assertEquals("https://api.example:443", targetOf(HttpExecutor.builder().withScheme("https")));
        assertEquals("https://api.example:8443", targetOf(HttpExecutor.builder().withScheme("https").withPort(8443)));
    }

    @Test
    public void builderRefusesOtherSchemesAndMissingClientOrHost() {
        try {
            HttpExecutor.builder().withHttpClient(client).withHost("h").withScheme("ftp").build();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            HttpExecutor.builder().withHost("h").build();
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            HttpExecutor.builder().withHttpClient(client).build();
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedFactoriesUseTheGivenMapper() {
        int port = server.getAddress().getPort();
        assertEquals("bar", HttpExecutor.create(client, "127.0.0.1", port).get("foo").execute(Foo.class).name);
        assertEquals("bar", HttpExecutor.create(client, "127.0.0.1", port, null).get("foo").execute(Foo.class).name);
        try {
            // A strict mapper given to the factory fails on the unknown field.
            HttpExecutor.create(client, "127.0.0.1", port, new ObjectMapper()).get("foo").execute(Foo.class);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void getSendsParametersAndHeaders() {
        reply = "plain text";
        ResponseWrapper<String> response = executor.get("some/path")
                .addParameter("b", 1)
                .addParameter("a", "x y")
                .addParameter("b", 2)
                .addParameter("c", null)
                .addHeader("X-Stuff", "one")
                .addHeader("X-Stuff", "two")
                .addHeader("X-None", null)
                .executeWithResponse();
        assertEquals("GET", method);
        assertEquals("/some/path?b=1&b=2&a=x+y", uri);
        assertEquals(Arrays.asList("one", "two"), headers.get("X-Stuff"));
        assertNull(headers.get("X-None"));
        assertEquals("plain text", response.getBody());
        assertEquals(200, response.getResponse().getStatusLine().getStatusCode());
    }

    @Test
    public void eachMethodIsSentUnderItsName() {
        executor.put("p").execute();
        assertEquals("PUT", method);
        executor.post("p").execute();
        assertEquals("POST", method);
        executor.delete("p").execute();
        assertEquals("DELETE", method);
        assertEquals("", body);
        status = 204;
        assertNull(executor.delete("p").executeWithResponse().getBody());
    }

    @Test
    public void parsesJsonIgnoringUnknownFields() {
        assertEquals("bar", executor.get("foo").execute(Foo.class).name);
        assertEquals("bar", executor.get("foo").executeWithResponse(Foo.class).getBody().name);
        reply = "not json";
        try {
            executor.get("foo").execute(Foo.class);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void sendsEntityAsJsonWithEveryMethod() {
        Foo entity = new Foo();
        entity.name = "sent";
        String json = "{\"name\":\"sent\"}";
        HttpExecutor.BaseRequest post = executor.post("foo", entity);
        for (int i = 0; i < 2; i++) {
            assertEquals("bar", post.execute(Foo.class).name);
            assertEquals("POST", method);
            assertEquals(json, body);
            assertEquals("application/json", headers.getFirst("Content-Type"));
            assertEquals(String.valueOf(json.length()), headers.getFirst("Content-Length"));
        }
        executor.put("foo", entity).execute();
        assertEquals("PUT " + json, method + " " + body);
        executor.get("foo", entity).executeWithResponse();
        assertEquals("GET " + json, method + " " + body);
        executor.delete("foo", entity).execute();
        assertEquals("DELETE " + json, method + " " + body);
        assertNull(executor.head("foo", entity).executeWithResponse().getBody());
        assertEquals("HEAD " + json, method + " " + body);
        try {
            executor.post("foo", null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void headReturnsNoBodyButStatusAndHeaders() {
        ResponseWrapper<String> response = executor.head("foo").executeWithResponse();
        assertEquals("HEAD", method);
        assertNull(response.getBody());
        assertEquals(200, response.getResponse().getStatusLine().getStatusCode());
        assertEquals("yes", response.getResponse().getFirstHeader("X-Reply").getValue());
    }

    @Test
    public void errorStatusesAndRefusedConnectionsThrowUnchecked() {
        status = 404;
        reply = "no such thing";
        try {
            executor.get("foo").execute(Foo.class);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("no such thing"));
        }
        status = 503;
        try {
            executor.post("foo", new Foo()).execute();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof HttpException);
        }
        int port = server.getAddress().getPort();
        server.stop(0);
        try {
            HttpExecutor.builder().withHttpClient(HttpClients.createDefault()).withHost("127.0.0.1").withPort(port).build()
                    .get("foo").execute();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof ConnectException);
        }
    }

}
