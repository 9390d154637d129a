/*
 * Runs HGAndroidHTTPFileDownloader against local servers built with HGJavaHTTPConnectionTest's
 * helpers and checks both its engine calls and the files it leaves. A download is set up with a
 * URL, a target file name and the extension flag, then started. Each test waits for its
 * handleDownloadComplete line, which carries the constructor's pointer, a success flag, the
 * in-memory body as length:text or null, a code string and a number. Every test uses its own
 * pointers, so lines from other tests and threads in the shared log never match its prefixes.
 */
package com.evdatec.mercury;

import static com.evdatec.mercury.HGJavaHTTPConnectionTest.reply;
import static com.evdatec.mercury.HGJavaHTTPConnectionTest.serve;
import static com.evdatec.mercury.HGJavaHTTPConnectionTest.url;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HGAndroidHTTPFileDownloaderTest
{
    private static final String DONE = "HGAndroidHTTPFileDownloader.handleDownloadComplete(";
    private static final String PROGRESS = "HGAndroidHTTPFileDownloader.handleDownloadProgressChanged(";
    /**
     * Sent as Last-Modified by the resume server, and expected back as If-Modified-Since.
     */
    private static final String LAST_MOD = "Wed, 01 Jan 2020 00:00:00 GMT";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns right after start; the download runs on another thread and reports through the
     * engine log.
     */
    private static HGAndroidHTTPFileDownloader start(long ptr, String url, String file, boolean ext)
    {
        HGAndroidHTTPFileDownloader d = new HGAndroidHTTPFileDownloader(ptr);
        d.setURL(url);
        d.setSaveToFilename(file);
        d.setAppendExtensionToFileName(ext);
        d.start();
        return d;
    }

    private static String download(long ptr, String url, String file, boolean ext) throws Exception
    {
        start(ptr, url, file, ext);
        // The comma keeps the prefix for pointer 820 from matching a line for 8201.
        return EngineLog.await(DONE + ptr + ",");
    }

    private static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    /** Sends the status and the first bytes of a longer body, then holds the rest until go; false if interrupted. */
    private static boolean sendFirstBytesAndHold(HttpExchange x, int code, long length, String first, CountDownLatch go) throws IOException
    {
        // The declared length exceeds what is written, so the client keeps reading until go is
        // counted down or ten seconds pass.
        x.sendResponseHeaders(code, length);
        x.getResponseBody().write(first.getBytes(UTF_8));
        x.getResponseBody().flush();
        try
        {
            go.await(10, TimeUnit.SECONDS);
            // The await result is ignored, so a timeout also continues.
            return true;
        }
        catch (InterruptedException e)
        {
            return false;
        }
    }

    /** A download to memory reports progress and hands the body to the engine; a refused one is no full disk. */
    @Test
    public void downloadToMemoryDeliversBody() throws Exception
    {
        HttpServer s = serve(x -> reply(x, 200, "hello world".getBytes(UTF_8)));
        try
        {
            // No file name is given, so the body comes back in the completion line as 11:hello
            // world.
            assertEquals(DONE + "8201, true, 11:hello world, .a27, 0)", download(8201, url(s, "/d"), null, false));
            assertTrue(EngineLog.lines().contains(PROGRESS + "8201, 0, 0, 0)"));
            // Progress starts at 0, 0, 0 and ends with 11 of 11 bytes.
            assertTrue(EngineLog.lines().contains(PROGRESS + "8201, 0, 11, 11)"));
        }
        finally
        {
            s.stop(0);
        }
        // s is stopped, so the same URL is now refused and the download fails.
        assertEquals(DONE + "8210, false, null, .ae10, 4)", download(8210, url(s, "/d"), null, false));
    }

    /** A part file resumes with Range and If-Range; the finished file then sends If-Modified-Since and a 304 keeps it. */
    @Test
    public void resumesPartFileThenSkipsUnmodified() throws Exception
    {
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer s = serve(x -> {
            Headers h = x.getRequestHeaders();
            // One entry per request: Range, whether If-Range was sent, and If-Modified-Since.
            seen.add(h.getFirst("Range") + "|" + h.containsKey("If-Range") + "|" + h.getFirst("If-Modified-Since"));
            if (h.containsKey("If-Modified-Since"))
            {
                reply(x, 304, new byte[0]);
                return;
            }
            x.getResponseHeaders().set("Last-Modified", LAST_MOD);
            // "World" fills the 6-byte part file up to 11 bytes.
            reply(x, 206, "World".getBytes(UTF_8));
        });
        try
        {
            File file = new File(tmp.getRoot(), "level.dat");
            File part = new File(file + ".part");
            // A part file beside the target is what the downloader resumes from.
            Files.write(part.toPath(), "Hello ".getBytes(UTF_8));
            assertEquals(DONE + "8202, true, null, .a27, 0)", download(8202, url(s, "/f"), file.toString(), false));
            // Range starts at the part file's length, 6, and If-Range is sent with it.
            assertEquals("bytes=6-|true|null", seen.get(0));
            // Progress for the resume counts from the 6 bytes already on disk.
            assertTrue(EngineLog.lines().contains(PROGRESS + "8202, 6, 11, 11)"));
            assertEquals("Hello World", read(file));
            assertFalse(part.exists());

            assertEquals(DONE + "8203, true, null, .a27, 0)", download(8203, url(s, "/f"), file.toString(), false));
            // The second run finds the finished file and no part, so it sends no Range and echoes
            // LAST_MOD; the 304 leaves the file as it was.
            assertEquals("null|false|" + LAST_MOD, seen.get(1));
            assertEquals("Hello World", read(file));
        }
        finally
        {
            s.stop(0);
        }
    }

    /** Redirects are followed and the final URL's extension is appended; an endless redirect fails and keeps the file. */
    @Test
    public void followsRedirectsAndFailsOnEndlessOnes() throws Exception
    {
        HttpServer s = serve(x -> {
            String p = x.getRequestURI().getPath();
            // /a redirects to /b, /b to /v/clip.ogv?session=1 and /loop to itself; any other path
            // returns "movie".
            String to = p.equals("/a") ? "/b" : p.equals("/b") ? "/v/clip.ogv?session=1" : p.equals("/loop") ? "/loop" : null;
            if (to != null)
                x.getResponseHeaders().set("Location", to);
            reply(x, to != null ? 302 : 200, to != null ? new byte[0] : "movie".getBytes(UTF_8));
        });
        try
        {
            // The directory new does not exist yet; reading the result below needs the download to
            // create it.
            File file = new File(tmp.getRoot(), "new/movie");
            assertEquals(DONE + "8204, true, null, .a27, 0)", download(8204, url(s, "/a"), file.toString(), true));
            // The extension comes from the final URL's path, so the query is left out and the bare
            // name is never written.
            assertEquals("movie", read(new File(file + ".ogv")));
            assertFalse(file.exists());

            Files.write(file.toPath(), "old".getBytes(UTF_8));
            // Only the prefix is checked, not the trailing number.
            assertTrue(download(8205, url(s, "/loop"), file.toString(), false).startsWith(DONE + "8205, false, null, .ae11, "));
            assertEquals("old", read(file));
            assertFalse(new File(file + ".part").exists());
        }
        finally
        {
            s.stop(0);
        }
    }

    /** A refused refresh keeps the file on disk; a body that stalls past the read timeout keeps both files for a resume. */
    @Test
    public void failedRefreshKeepsFiles() throws Exception
    {
        CountDownLatch go = new CountDownLatch(1);
        HttpServer s = serve(x -> {
            if (x.getRequestURI().getPath().equals("/gone"))
            {
                reply(x, 404, "no".getBytes(UTF_8));
                return;
            }
            // Every path except /gone promises 5 bytes, sends 2 and stalls until go.
            sendFirstBytesAndHold(x, 206, 5, "Wo", go);
            x.close();
        });
        try
        {
            File file = new File(tmp.getRoot(), "level.dat");
            File part = new File(file + ".part");
            Files.write(file.toPath(), "old".getBytes(UTF_8));
            assertTrue(download(8208, url(s, "/gone"), file.toString(), false).startsWith(DONE + "8208, false, null, .ae12, "));
            assertEquals("old", read(file));

            Files.write(part.toPath(), "Hello ".getBytes(UTF_8));
            HGAndroidHTTPFileDownloader d = new HGAndroidHTTPFileDownloader(8209);
            d.setURL(url(s, "/stall"));
            d.setSaveToFilename(file.toString());
            // A short read timeout, so the stall fails well inside EngineLog.await's ten seconds.
            d.setTimeoutInterval(300);
            d.start();
            assertTrue(EngineLog.await(DONE + "8209,").startsWith(DONE + "8209, false, null, .ae16, "));
            assertEquals("old", read(file));
            // The part file keeps the 6 old bytes plus the 2 received, ready for a resume, while
            // the target still holds "old".
            assertEquals("Hello Wo", read(part));
        }
        finally
        {
            go.countDown();
            s.stop(0);
        }
    }

    /** Cancelling during the body withholds completion and removes the part file. */
    @Test
    public void cancelDuringBodyRemovesPartFile() throws Exception
    {
        CountDownLatch go = new CountDownLatch(1);
        HttpServer s = serve(x -> {
            if (sendFirstBytesAndHold(x, 200, 8, "part", go))
            {
                x.getResponseBody().write("rest".getBytes(UTF_8));
                x.close();
            }
        });
        try
        {
            File part = new File(tmp.getRoot(), "big.bin.part");
            HGAndroidHTTPFileDownloader d = start(8206, url(s, "/big"), tmp.getRoot() + "/big.bin", false);
            // Waits until 4 of the 8 bytes have arrived, so the cancel lands mid-body.
            EngineLog.await(PROGRESS + "8206, 0, 4, 8)");
            assertTrue(part.exists());
            d.cancelDownload(true);
            // Releasing the server after cancelling lets it send the rest, which must not bring
            // the download to completion.
            go.countDown();
            // Removal may happen after cancelDownload returns, so this polls for up to ten
            // seconds.
            for (int i = 0; i < 200 && part.exists(); i++)
                Thread.sleep(50);
            assertFalse(part.exists());
            assertFalse(new File(tmp.getRoot(), "big.bin").exists());
            assertFalse(EngineLog.lines().stream().anyMatch(l -> l.startsWith(DONE + "8206,")));
        }
        finally
        {
            go.countDown();
            s.stop(0);
        }
    }
}
