package example;

import com.jalnelin.common.http.apache.HttpExecutor;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Calls the stand-in API server (stubs/ApiServer.java) on localhost at the port given, as the class
 * Javadoc of HttpExecutor shows, and prints what the server saw.
 */
public class HttpExecutorExample {

    /** What the stand-in answers: the request as it received it. */
    public static class Echo {
        public String method;
        public String path;
        public String query;
        public String body;

        @Override
        public String toString() {
            return method + " " + path + " query=" + query + " body=" + body;
        }
    }

    public static class Greeting {
        public String text = "hello";
    }

    public static void main(String[] args) throws Exception {
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpExecutor executor = HttpExecutor.builder()
                    .withHttpClient(httpClient)
                    .withHost("localhost")
                    .withPort(Integer.parseInt(args[0]))
                    .build();

            Echo get = executor.get("some/path")
                    .addParameter("param1", "bazinga!")
                    .addHeader("X-Stuff", "yay")
                    .execute(Echo.class);
            System.out.println("GET:  " + get);

            Echo post = executor.post("greetings", new Greeting()).execute(Echo.class);
            System.out.println("POST: " + post);
        }
    }

}
