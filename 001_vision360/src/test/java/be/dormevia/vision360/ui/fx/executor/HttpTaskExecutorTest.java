/*
 * Checks how HttpTaskExecutor turns raw HTTP replies into results, using an in-process JDK
 * HttpServer that each test gives a handler for one path. Before every test the executor's
 * webClient is pointed at that server, and after every test the server is stopped.
 */
package be.dormevia.vision360.ui.fx.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.commons.enumeration.ErrorCode;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The replies every call to the central server goes through, from a server that answers as set
 * here.
 */
class HttpTaskExecutorTest {

    private HttpServer server;
    private HttpTaskExecutor executor;

    @BeforeEach
    void server() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
        // An anonymous subclass built with plain new; its webClient field is set directly instead
        // of being injected.
        executor = new HttpTaskExecutor() {
        };
        executor.webClient = WebClient.create("http://localhost:" + server.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void aReplyThatClearsTheSessionCookieIsStillASuccess() {
        server.createContext("/logout", exchange -> {
            byte[] body = "true".getBytes(StandardCharsets.UTF_8);
            // An empty cookie value with Max-Age=0 tells the client to drop the session cookie,
            // and the reply must still count as a success.
            exchange.getResponseHeaders().add("Set-Cookie", "VISION360SESSION=; Path=/; Max-Age=0");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });

        HttpTaskExecutionResult<Boolean> result = executor.post("/logout", Boolean.class);
        assertTrue(result.getResponseData().orElseThrow());
    }

    @Test
    void anErrorReplyWithoutBodyIsAnError() {
        server.createContext("/missing", exchange -> {
            // A length of -1 sends no body at all, so the executor has only the 404 status to
            // build its error from.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });

        assertEquals(ErrorCode.GENERIC_FAILURE, executor.get("/missing", Object.class).getErrorCode().orElseThrow());
    }
}
