/*
 * Tests CDVUploader's uploadToStorage action against a local JDK HttpServer. The server records
 * each request's method, Content-Type and body and answers with the status field. Each upload
 * passes a file URL, a MIME type and a target URL with a query, and then runs the started service.
 * The tests check the result in the host's result field and the success flag of the uploadResult
 * broadcast. Further tests cover two concurrent callers each getting their own answer, and a
 * restart with a null intent.
 */
package net.jalnedex.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralnetro.drj.CordovaHost;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final CordovaHost host = new CordovaHost();
    private HttpServer server;
    /**
     * Defaults to 200, and a test may change it before uploading to make the server answer with an
     * error.
     */
    private int status = 200;
    private String method, contentType;
    private byte[] received;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which args reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            received = exchange.getRequestBody().readAllBytes();
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String args(String fileUrl) {
        String target = "http://127.0.0.1:" + server.getAddress().getPort() + "/videos/clip.mp4?sig=abc";
        // Arguments in the order the action reads them: file URL, MIME type, target URL.
        return new JSONArray().put(fileUrl).put("video/mp4").put(target).toString();
    }

    private void upload(String fileUrl) throws Exception {
        assertTrue(host.execute("CDVUploader", "uploadToStorage", args(fileUrl)));
        host.runServices();
    }

    private boolean broadcastSuccess() {
        // Only the first broadcast is checked, so each test should cause just one uploadResult
        // broadcast.
        Intent broadcast = shadowOf(host.activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("uploadResult", broadcast.getAction());
        return broadcast.getBooleanExtra("success", false);
    }

    @Test
    public void putsTheFileNamedWithASpace() throws Exception {
        // toURI encodes the space as %20, so the upload only matches if the plugin decodes the URL
        // back to this file.
        File file = folder.newFile("my clip.mp4");
        byte[] bytes = new byte[5000];
        // A fixed seed of 7 gives the same 5000 bytes on every run.
        new Random(7).nextBytes(bytes);
        Files.write(file.toPath(), bytes);

        upload(file.toURI().toString());

        assertEquals("PUT", method);
        assertEquals("video/mp4", contentType);
        assertArrayEquals(bytes, received);
        assertEquals(PluginResult.Status.OK.ordinal(), host.result.getStatus());
        assertTrue(broadcastSuccess());
    }

    @Test
    public void serverErrorIsReported() throws Exception {
        status = 500;
        upload(folder.newFile("clip.mp4").toURI().toString());

        assertEquals(PluginResult.Status.ERROR.ordinal(), host.result.getStatus());
        assertEquals("There was a problem", host.result.getStrMessage());
        assertFalse(broadcastSuccess());
    }

    @Test
    public void eachUploadAnswersItsOwnCaller() throws Exception {
        // A second host shares the same test application, so the runServices call inside upload
        // also runs the service this first call starts.
        CordovaHost first = new CordovaHost();
        assertTrue(first.execute("CDVUploader", "uploadToStorage", args(folder.newFile().toURI().toString())));
        // A plain path rather than a file URL makes this second upload fail to read its file,
        // while the first, with an empty file, succeeds.
        upload(folder.newFile("clip.mp4").getPath());

        assertEquals(PluginResult.Status.OK.ordinal(), first.result.getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.result.getStatus());
        assertEquals("There was a problem accessing the file.", host.result.getStrMessage());
    }

    @Test
    public void stickyRestartWithoutIntentStops() {
        CDVUploadService service = Robolectric.setupService(CDVUploadService.class);
        // A null intent with start id 2 stands for a restart with no pending upload, which the
        // service is expected to handle by stopping itself.
        service.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
