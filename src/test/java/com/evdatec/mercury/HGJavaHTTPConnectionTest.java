/*
 * Checks HGJavaHTTPConnection end to end against a JDK HttpServer on a free loopback port, and
 * also provides serve, url and reply to the downloader tests. A connection takes the engine
 * pointer, is given a URL, a method and an optional body and headers, and is then started. It
 * reports one handleConnectionComplete line with the pointer, a success flag, the HTTP status or
 * -1, and the body as length:text or null.
 */
package com.evdatec.mercury;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evdatec.sminc.SpaceMinerIncActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HGJavaHTTPConnectionTest
{
    static HttpServer serve(HttpHandler h) throws IOException
    {
        Robolectric.buildActivity(SpaceMinerIncActivity.class).setup();
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
        // system default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at / sends every path to h.
        s.createContext("/", h);
        s.start();
        return s;
    }

    static String url(HttpServer s, String path)
    {
        return "http://127.0.0.1:" + s.getAddress().getPort() + path;
    }

    static void reply(HttpExchange x, int code, byte[] body) throws IOException
    {
        // For HttpExchange, -1 means no body and 0 would mean a chunked body of unknown length, so
        // an empty body is sent as -1.
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static String get(long ptr, String url) throws InterruptedException
    {
        HGJavaHTTPConnection c = new HGJavaHTTPConnection(ptr);
        c.setURL(url);
        c.setHTTPMethod("GET");
        c.start();
        // A plain GET with no body or extra headers; returns the completion line.
        return EngineLog.await("HGJavaHTTPConnection.handleConnectionComplete(" + ptr + ",");
    }

    /** A PUT sends method, body, the caller's header and gzip acceptance; the engine gets the 200 body. */
    @Test
    public void putRequestDeliversResponseToEngine() throws Exception
    {
        // Filled on the server thread and read only after the completion line has been seen.
        String[] seen = new String[4];
        HttpServer s = serve(x -> {
            seen[0] = x.getRequestMethod();
            seen[1] = new String(x.getRequestBody().readAllBytes(), UTF_8);
            seen[2] = x.getRequestHeaders().getFirst("X-Token");
            seen[3] = x.getRequestHeaders().getFirst("Accept-Encoding");
            reply(x, 200, "pong".getBytes(UTF_8));
        });
        try
        {
            HGJavaHTTPConnection c = new HGJavaHTTPConnection(8101);
            c.setURL(url(s, "/api"));
            c.setHTTPMethod("PUT");
            c.setHTTPBody("ping".getBytes(UTF_8));
            // Value first, then the header name.
            c.setValueForHTTPHeaderField("abc", "X-Token");
            c.start();
            assertEquals("HGJavaHTTPConnection.handleConnectionComplete(8101, true, 200, 4:pong)",
                    EngineLog.await("HGJavaHTTPConnection.handleConnectionComplete(8101,"));
            // Accept-Encoding gzip comes from the connection itself; the test never set it.
            assertArrayEquals(new String[] {"PUT", "ping", "abc", "gzip"}, seen);
        }
        finally
        {
            s.stop(0);
        }
    }

    /** A 5xx fails with its gzip error body unpacked; a 404 counts as success without data. */
    @Test
    public void serverErrorFailsButNotFoundSucceeds() throws Exception
    {
        HttpServer s = serve(x -> {
            if (x.getRequestURI().getPath().equals("/missing"))
            {
                reply(x, 404, "nope".getBytes(UTF_8));
                return;
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(zip))
            {
                z.write("busy".getBytes(UTF_8));
            }
            // Declaring gzip makes the connection unpack the 503 body back to busy.
            x.getResponseHeaders().set("Content-Encoding", "gzip");
            reply(x, 503, zip.toByteArray());
        });
        try
        {
            assertEquals("HGJavaHTTPConnection.handleConnectionComplete(8102, false, 503, 4:busy)",
                    get(8102, url(s, "/busy")));
            // A 404 counts as success, yet no body is handed over.
            assertEquals("HGJavaHTTPConnection.handleConnectionComplete(8103, true, 404, null)",
                    get(8103, url(s, "/missing")));
        }
        finally
        {
            s.stop(0);
        }
    }

    /** A refused connection fails with code -1 and no data. */
    @Test
    public void refusedConnectionFailsWithoutCode() throws Exception
    {
        Robolectric.buildActivity(SpaceMinerIncActivity.class).setup();
        int port;
        // Binding port 0 and closing at once leaves a port nothing listens on, so the connection
        // is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            port = closed.getLocalPort();
        }
        assertEquals("HGJavaHTTPConnection.handleConnectionComplete(8104, false, -1, null)",
                get(8104, "http://127.0.0.1:" + port + "/x"));
    }
}
