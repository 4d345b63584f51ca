/*
 * Checks UrlTextLoader against real loopback HTTP traffic. Each case starts a JDK HttpServer on a
 * free port, runs the loader to completion and then drains the main looper so posted callbacks
 * fire. It then checks the result or error that the callback stored in fields.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlTextLoaderTest {
    private String result;
    private Throwable error;

    /**
     * get() only waits for the background work, so idle() is needed to run callbacks queued on the
     * paused main looper.
     */
    private void load(String url) throws Exception {
        new UrlTextLoader(1, url, new TextCallback<String>() {
            public void onSuccess(String body) {
                // Success must be delivered on the main thread.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result = body;
            }
            public void onError(Throwable e) { error = e; }
        }).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String serve(int status, String body, boolean cut) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Length 0 makes HttpServer use chunked encoding, and throwing before close leaves the
            // body without its end.
            ex.sendResponseHeaders(status, cut ? 0 : bytes.length);
            ex.getResponseBody().write(bytes);
            if (cut) throw new IOException("dropped");
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void loadsWholeBodyOn200() throws Exception {
        // Each repeat is 10 UTF-8 bytes (é is 2 and € is 3), so the body is 10000 bytes.
        String body = "héllo €".repeat(1000);
        load(serve(200, body, false));
        assertEquals(body, result);
        assertNull(error);
    }

    @Test
    public void reportsErrors() throws Exception {
        load(serve(404, "gone", false));
        assertEquals("404: Not Found", error.getMessage());
        assertNull(result);
        // Closing the bound socket leaves a port with no listener, so the connection is refused.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        // The fields outlive each load, so they are reset before reuse.
        error = null;
        load("http://127.0.0.1:" + closed.getLocalPort() + "/");
        assertNotNull(error);
        assertNull(result);
        error = null;
        load(serve(200, "cut", true));
        assertNotNull(error);
        assertNull(result);
    }

    @Test
    public void readStreamReturnsTextOrThrows() {
        assertEquals("a€b", UrlTextLoader.readStream(
                new ByteArrayInputStream("a€b".getBytes(StandardCharsets.UTF_8)), "UTF-8"));
        // A read failure surfaces as UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> UrlTextLoader.readStream(new InputStream() {
            public int read() throws IOException { throw new IOException("broken"); }
        }, "UTF-8"));
    }
}
