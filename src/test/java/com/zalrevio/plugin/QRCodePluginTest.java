/*
 * Exercises the QRCode plugin's generate and scan actions from a freshly started DaemonActivity.
 * Generated files are read back from disk: each must be a JPEG of the expected square size that
 * decodes, through ZXing, to the input text, and a logo given as a local path or a URL is checked
 * by the colour of the centre pixel. Scanning passes through the camera permission request, the
 * QRCodeActivity started for a result, and that activity's result handed back to the daemon. Each
 * reply is a JSON array whose first item names the outcome.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalrevio.core.activity.Bridge;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.Screen;
import com.zalrevio.libqrcode.QRCodeActivity;
import com.zalrevio.libqrcode.QRCodeActivityTest;
import com.zalrevio.libqrcode.R;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The QRCode service as the page calls it, from the started DaemonActivity. */
@RunWith(RobolectricTestRunner.class)
public class QRCodePluginTest {
    /**
     * Replaced before every test, so a test never sees permission requests or started activities
     * left by another.
     */
    private DaemonActivity daemon;

    @Before
    public void start() throws Exception {
        daemon = Screen.startDaemon(null);
    }

    private Bridge qr(String action, Object... args) throws Exception {
        return Bridge.exec(daemon, "QRCode", action, args);
    }

    private static BufferedImage read(File file, int size) throws Exception {
        // The JPEG start marker is 0xFF 0xD8, and 0xD8 read as a signed byte is 216 - 256 = -40.
        assertEquals(-40, Files.readAllBytes(file.toPath())[1]); // JPEG
        BufferedImage image = ImageIO.read(file); // by the JDK
        assertEquals(size + "x" + size, image.getWidth() + "x" + image.getHeight());
        return image;
    }

    private static String decode(BufferedImage image) throws Exception {
        int w = image.getWidth(), h = image.getHeight();
        // getRGB packs pixels row by row with a scan width of w. RGBLuminanceSource turns them
        // into luminance, and HybridBinarizer thresholds that luminance for the reader.
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private File png(int color, String name) throws Exception {
        // A solid 100x100 bitmap saved as PNG in the files dir, used as the logo.
        Bitmap logo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        logo.eraseColor(color);
        File file = new File(daemon.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void generateWritesJpegThatDecodesToContent() throws Exception {
        File out = new File(daemon.getCacheDir(), "qr.jpg");
        Bridge call = qr("generateQRCode", "hello 你好", "file://" + out, new JSONObject());
        // The progress dialog is already showing when exec returns.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在生成二维码…", shadowOf(dialog).getMessage().toString());
        call.await(1);
        // The result is the plain absolute path, without the scheme, as a quoted JSON string.
        assertEquals(JSONObject.quote(out.getAbsolutePath()), call.last().getMessage());
        // the dialog closes on completion, which may reach the main thread after the result
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        assertEquals("hello 你好", decode(read(out, 500)));
    }

    /** Legacy Canvas ignores scale(): checks the logo's colour in the middle, not its size. */
    @Test
    public void logoFromFileOrUrlIsDrawnInTheMiddle() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(png(Color.RED, "red.png").toPath()))));
        server.start();
        // Index 0 is a local file and index 1 is a URL, each paired with the colour at the same
        // index.
        String[] logos = {png(Color.BLUE, "blue.png").getPath(), server.url("/logo.png").toString()};
        int[] colors = {Color.BLUE, Color.RED};
        for (int i = 0; i < 2; i++) {
            File out = new File(daemon.getCacheDir(), "logo" + i + ".jpg");
            JSONObject options = new JSONObject().put("width", 300).put("height", 300).put("logoPath", logos[i]);
            Bridge call = qr("generateQRCode", "with logo", out.getPath(), options).await(1);
            assertEquals(JSONObject.quote(out.getPath()), call.last().getMessage());
            BufferedImage image = read(out, 300);
            // The 0xC0C0C0 mask keeps the top two bits of each channel, which tolerates JPEG
            // colour drift; for example, red 0xFF0000 masks to 0xC00000.
            assertEquals(colors[i] & 0xC0C0C0, image.getRGB(150, 150) & 0xC0C0C0);
            assertEquals("with logo", decode(image));
        }
        // Confirms that the URL logo was fetched from the server.
        assertEquals("/logo.png", server.takeRequest().getPath());
        server.shutdown();
    }

    @Test
    public void generateRejectsEmptyArgsAndReportsWriteFailure() throws Exception {
        // Each row holds text, path and expected code: an empty text or path gives -2, and a path
        // in a missing directory gives -1.
        Object[][] calls = {{"", "/x.jpg", -2}, {"text", "", -2}, {"text", "/no/dir/qr.jpg", -1}};
        for (Object[] args : calls) {
            PluginResult result = qr("generateQRCode", args[0], args[1]).await(1).last();
            // Every one of these failures reports status 9, Cordova's ERROR status.
            assertEquals(9, result.getStatus());
            assertEquals(args[2], new JSONObject(result.getMessage()).getInt("code"));
        }
    }

    private void answerCamera(int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(daemon).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The shadow grants CAMERA only when the first result is PERMISSION_GRANTED, so later
        // permission checks match the answer. An empty results array acts like a dismissed
        // request.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            shadowOf(daemon.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        daemon.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private Intent scanIntent() {
        ShadowActivity.IntentForResult started;
        // getNextStartedActivityForResult consumes each entry, so other started activities are
        // skipped until QRCodeActivity appears.
        do {
            started = shadowOf(daemon).getNextStartedActivityForResult();
        } while (!QRCodeActivity.class.getName().equals(started.intent.getComponent().getClassName()));
        assertEquals(QRCodeActivity.REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    /** Hands the screen's result back to DaemonActivity; returns what reached the page. */
    private PluginResult reply(Bridge call, Intent scan, QRCodeActivity screen) throws Exception {
        // Feeds the screen's result code and intent to the daemon as the answer to the scan
        // intent.
        shadowOf(daemon).receiveResult(scan, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        PluginResult result = call.await(1).last();
        // Every scan reply keeps the callback open.
        assertTrue(result.getKeepCallback());
        return result;
    }

    @Test
    public void scanAsksForCameraAndRepliesDecodedText() throws Exception {
        Bridge call = qr("scanQRCode", new JSONObject().put("naviTitle", "Pay"));
        answerCamera(PackageManager.PERMISSION_GRANTED);
        Intent scan = scanIntent();
        QRCodeActivity screen = QRCodeActivityTest.open(scan);
        assertEquals("Pay", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        // Feeds the open screen a 240x160 frame carrying the text paid.
        QRCodeActivityTest.feedFrame(screen, "paid", 240, 160);
        assertEquals("[\"onSuccess\",\"paid\"]", reply(call, scan, screen).getMessage());
    }

    @Test
    public void scanRepliesRefusalCancelBackAndUnable() throws Exception {
        Bridge call = qr("scanQRCode");
        answerCamera(PackageManager.PERMISSION_DENIED);
        JSONArray refused = new JSONArray(call.await(1).last().getMessage());
        // A denied camera request replies onError with code 1100.
        assertEquals(1100, refused.getJSONObject(1).getInt("code"));
        assertEquals("onError", refused.get(0));
        call = qr("scanQRCode");
        answerCamera();
        // An empty permission answer gives onError with code 1101.
        assertEquals(1101, new JSONArray(call.await(1).last().getMessage()).getJSONObject(1).getInt("code"));

        // With CAMERA already granted, the scan screen starts without a permission request.
        // unableScanShow shows the unable button.
        shadowOf(daemon.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int[] buttons = {R.id.btn_back, R.id.btn_unable};
        String[] replies = {"[\"onCancel\"]", "[\"onCannotScan\"]"};
        for (int i = 0; i < 2; i++) {
            call = qr("scanQRCode", new JSONObject().put("unableScanShow", true));
            Intent scan = scanIntent();
            QRCodeActivity screen = QRCodeActivityTest.open(scan);
            // Back replies onCancel and the unable button replies onCannotScan, each with no
            // further data.
            screen.findViewById(buttons[i]).performClick();
            assertEquals(replies[i], reply(call, scan, screen).getMessage());
        }
    }
}
