/*
 * Serves test HTTP responses from a JDK HttpServer on the loopback address. Its single context
 * sends every request to handle, which counts the path, looks it up in the routes that serve and
 * fail fill, and writes the body. Both maps are concurrent because tests write routes and read
 * counts on their own thread while requests run on the pool. stop ends the server and interrupts
 * handlers sleeping between chunks.
 */
package com.mivorio.dev27966.app206338;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A tiny HTTP server on 127.0.0.1 for tests: serves the bytes registered for a path (slowly, in
 * chunks, if asked) or an error status; unknown paths get 404. Port 0 picks a free port.
 */
public class LocalServer
{
    /**
     * One response: status, Content-Type, body, the size of each write and the pause after it.
     */
    private record Route(int status, String type, byte[] body, int chunk, long delayMs) {}

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer server;

    public LocalServer(int port) throws IOException
    {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A cached pool gives each exchange its own thread, so a slow chunked response does not
        // hold up other requests.
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path)
    {
        // Reads the bound port back, so the URL is right even when the constructor was given port
        // 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves body at path in chunks of chunk bytes, pausing delayMs after each. */
    public void serve(String path, String type, byte[] body, int chunk, long delayMs)
    {
        routes.put(path, new Route(200, type, body, chunk, delayMs));
    }

    public void serve(String path, String type, byte[] body)
    {
        // The whole body goes in one write with no pause; max(1, …) keeps the chunk positive for
        // an empty body.
        serve(path, type, body, Math.max(1, body.length), 0);
    }

    public void fail(String path, int status)
    {
        routes.put(path, new Route(status, "text/plain", new byte[0], 1, 0));
    }

    /** How many requests came for path. */
    public int requests(String path)
    {
        return requests.getOrDefault(path, 0);
    }

    public void stop()
    {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        // Counted before routing, so requests for unknown paths count too.
        requests.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
        Route route = routes.getOrDefault(exchange.getRequestURI().getPath(), new Route(404, "text/plain", new byte[0], 1, 0));
        exchange.getResponseHeaders().set("Content-Type", route.type());
        // A length of -1 means no body; otherwise Content-Length is fixed. Example: 65536 bytes in
        // 1024-byte chunks with 20 ms pauses take 64 writes and about 1.3 s.
        exchange.sendResponseHeaders(route.status(), route.body().length == 0 ? -1 : route.body().length);
        try (OutputStream out = exchange.getResponseBody())
        {
            for (int i = 0; i < route.body().length; i += route.chunk())
            {
                out.write(route.body(), i, Math.min(route.chunk(), route.body().length - i));
                out.flush();
                // Interrupting this sleep, as stop's shutdownNow does, ends the response early.
                Thread.sleep(route.delayMs());
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag after the partial response is closed.
            Thread.currentThread().interrupt();
        }
    }
}
