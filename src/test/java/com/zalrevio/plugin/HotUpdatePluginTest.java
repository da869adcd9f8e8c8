/*
 * Drives HotUpdate.downloadWebContent through the bridge against a MockWebServer. The main test
 * covers the whole flow: a GET with a Range header into the temp web.zip, progress results,
 * unzipping into the web dir, meta tags taken from assets/variables.json, and a later daemon start
 * loading the unzipped index.html. Two tests cut the body partway to check what follows: a HEAD
 * request compares ETags, an unchanged tag resumes from the partial file's length, and a changed
 * tag restarts from byte 0. The last test covers URL validation and calls made while a download is
 * running. The server is shut down after each test.
 */
package com.zalrevio.plugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.zalrevio.core.activity.Bridge;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.Screen;
import com.zalrevio.core.utils.FileManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * HotUpdate.downloadWebContent as the page calls it, against a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class HotUpdatePluginTest {
    /**
     * The final result has code 2; untilDone stops as soon as it arrives.
     */
    private static final String DONE = "{\"code\":2,\"data\":\"热更新完成\"}";
    private final MockWebServer server = new MockWebServer();

    @After
    public void shutdown() throws Exception {
        server.shutdown();
    }

    /** A zip holding index.html with this text in its head. */
    private static byte[] zip(String text) throws Exception {
        // Puts the text inside head, next to where injected meta tags land, so one read of
        // index.html can check both.
        return zip("index.html", ("<html><head><title>t</title>" + text + "</head><body></body></html>").getBytes(UTF_8));
    }

    /**
     * Builds a one-entry zip in memory. Closing the ZipOutputStream at the end of the try block
     * writes the central directory, so toByteArray must run after the block.
     */
    private static byte[] zip(String name, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    /**
     * A nonzero from sends only the tail of the bytes; for example, with done bytes already on
     * disk, body(zip, done) is what a 206 reply carries.
     */
    private static Buffer body(byte[] bytes, int from) {
        return new Buffer().write(bytes, from, bytes.length - from);
    }

    /** Awaits results until the last one is the done result or an error. */
    private static Bridge untilDone(Bridge call) throws Exception {
        // Makes at most 20 waits, each asking for one more result than is already held. It
        // continues while there is no result yet, or while the last result has OK status but is
        // not DONE (a progress result). It stops on DONE or on any other status, such as 9 for an
        // error.
        for (int i = 0; i < 20 && (call.last() == null || (call.last().getStatus() == 1 && !DONE.equals(call.last().getMessage()))); i++) {
            call.await(call.results.size() + 1);
        }
        return call;
    }

    private static String index(DaemonActivity daemon) throws Exception {
        // Reads the unzipped index.html as UTF-8 from the web dir that the plugin itself reports.
        return new String(Files.readAllBytes(new File(HotUpdatePlugin.getWebDir(daemon), "index.html").toPath()), UTF_8);
    }

    @Test
    public void downloadsUnzipsInjectsMetasAndNextStartLoadsIt() throws Exception {
        DaemonActivity daemon = Screen.startDaemon(null);
        // assets/variables.json, as a build that has one ships it
        File apk = File.createTempFile("variables", ".apk");
        // Builds an apk-shaped zip holding only assets/variables.json, with one non-empty and one
        // empty value. It is added through the reflective addAssetPath call, so daemon.getAssets()
        // can open it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/variables.json"));
            zip.write("{\"app-id\":\"qdzs\",\"empty\":\"\"}".getBytes(UTF_8));
        }
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(daemon.getAssets(), apk.getPath());
        // a longer leftover of an earlier download, with no tag stored
        byte[] noise = new byte[4096];
        // The seeded Random(1) makes the leftover bytes the same on every run.
        new java.util.Random(1).nextBytes(noise);
        // Random bytes barely compress, so this leftover zip is larger than the new one. With no
        // ETag stored for it, the plugin is expected to start over rather than resume.
        Files.write(new File(FileManager.getTempDir(daemon), "web.zip").toPath(), zip("old.bin", noise));
        // The served page carries its own app-id meta with the value old, which the test expects
        // to be replaced.
        server.enqueue(new MockResponse().setHeader("ETag", "\"v2\"").setBody(body(zip("<meta name=\"app-id\" content=\"old\">v2"), 0)));

        JSONObject options = new JSONObject().put("httpHeaderFields", new JSONObject().put("X-App", "qdzs"));
        Bridge call = untilDone(Bridge.exec(daemon, "HotUpdate", "downloadWebContent",
                server.url("/web.zip").toString(), options));
        RecordedRequest request = server.takeRequest();
        assertEquals("qdzs", request.getHeader("X-App"));
        // bytes=0- shows that the leftover file was not resumed from its length.
        assertEquals("bytes=0-", request.getHeader("Range"));
        // The first result is progress: code 1 with data of one digit, a point and two digits,
        // such as 1.00.
        assertTrue(call.results.get(0).getMessage(), call.results.get(0).getMessage().matches("\\{\"code\":1,\"data\":\"\\d\\.\\d\\d\"}"));
        assertEquals(DONE, call.last().getMessage());
        // keepCallback false on the done result closes the page's callback.
        assertFalse(call.last().getKeepCallback());
        String html = index(daemon);
        // The app-id meta takes its value from variables.json. The empty key yields no meta, and
        // the page's own app-id meta is gone.
        assertTrue(html, html.contains("v2") && html.contains("<meta name=\"app-id\" content=\"qdzs\">"));
        assertFalse(html, html.contains("empty") || html.contains("old"));

        String page = Uri.fromFile(new File(HotUpdatePlugin.getWebDir(daemon), "index.html")).toString();
        // A second daemon start must load the unzipped index.html by file URI, not the bundled
        // page.
        assertEquals(page, Screen.awaitUrl(Screen.appView(Screen.startDaemon(null))));
    }

    @Test
    public void interruptedDownloadResumesWithRangeWhenNetworkComesBack() throws Exception {
        byte[] zip = zip("resumed");
        // DISCONNECT_DURING_RESPONSE_BODY drops the socket midway, so the first run ends with
        // status 9 and a partial web.zip.
        server.enqueue(new MockResponse().setHeader("ETag", "\"v3\"").setBody(body(zip, 0))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        DaemonActivity daemon = Screen.startDaemon(null);
        Bridge call = Bridge.exec(daemon, "HotUpdate", "downloadWebContent", server.url("/web.zip").toString());
        assertEquals(9, untilDone(call).last().getStatus());
        // done is the byte count already on disk, and the resumed GET must ask from exactly this
        // offset.
        int done = (int) new File(FileManager.getTempDir(daemon), "web.zip").length();
        assertTrue(done > 0);

        // Queued in order: the HEAD answer with the same tag, then a 206 carrying only the bytes
        // after done.
        server.enqueue(new MockResponse().setHeader("ETag", "\"v3\""));
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("ETag", "\"v3\"").setBody(body(zip, done)));
        // Clearing old results lets untilDone see only what the resumed run reports to the same
        // call.
        call.results.clear();
        ConnectivityManager manager = daemon.getSystemService(ConnectivityManager.class);
        // Fires onAvailable on every registered network callback to signal that the network is
        // back. The plugin restarts the download on its own and reports to the original call.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertEquals(DONE, untilDone(call).last().getMessage());
        // The first recorded request is the interrupted GET; after it come the HEAD and then the
        // ranged GET.
        server.takeRequest();
        assertEquals("HEAD", server.takeRequest().getMethod());
        assertEquals("bytes=" + done + "-", server.takeRequest().getHeader("Range"));
        assertTrue(index(daemon).contains("resumed"));
    }

    @Test
    public void changedETagDownloadsAgainFromStart() throws Exception {
        byte[] zip = zip("v5");
        server.enqueue(new MockResponse().setHeader("ETag", "\"a\"").setBody(body(zip, 0))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        // The HEAD answer carries tag b, which differs from the a stored by the cut download, so
        // the partial file is discarded.
        server.enqueue(new MockResponse().setHeader("ETag", "\"b\""));
        server.enqueue(new MockResponse().setHeader("ETag", "\"b\"").setBody(body(zip, 0)));
        DaemonActivity daemon = Screen.startDaemon(null);
        String url = server.url("/web.zip").toString();
        // The first call fails midway. The second call with the same URL sends a HEAD, sees the
        // changed tag and downloads the whole file again.
        assertEquals(9, untilDone(Bridge.exec(daemon, "HotUpdate", "downloadWebContent", url)).last().getStatus());
        assertEquals(DONE, untilDone(Bridge.exec(daemon, "HotUpdate", "downloadWebContent", url)).last().getMessage());
        server.takeRequest();
        assertEquals("HEAD", server.takeRequest().getMethod());
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
    }

    @Test
    public void badUrlAndCallsWhileDownloading() throws Exception {
        DaemonActivity daemon = Screen.startDaemon(null);
        // A non-http scheme is refused at once with code -1, before any request is made.
        assertEquals("{\"code\":-1,\"message\":\"不合法的url地址\"}",
                Bridge.exec(daemon, "HotUpdate", "downloadWebContent", "ftp://host/web.zip").await(1).last().getMessage());

        byte[] zip = zip("v4");
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The dispatcher holds every request until release is counted down, keeping the download
        // in flight. started signals that the request has reached the server.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                started.countDown();
                release.await(10, TimeUnit.SECONDS);
                return new MockResponse().setBody(body(zip, 0));
            }
        });
        String url = server.url("/web.zip").toString();
        Bridge.exec(daemon, "HotUpdate", "downloadWebContent", url);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // A different URL while a download runs is refused with code -1.
        assertEquals("{\"code\":-1,\"message\":\"当前有下载任务正在进行\"}",
                Bridge.exec(daemon, "HotUpdate", "downloadWebContent", url + "?other").await(1).last().getMessage());
        // the same URL takes over the callback
        Bridge again = Bridge.exec(daemon, "HotUpdate", "downloadWebContent", url);
        // Release comes only after the second call with the same URL, so the running download
        // reports DONE to again and not to the first call.
        release.countDown();
        assertEquals(DONE, untilDone(again).last().getMessage());
    }
}
