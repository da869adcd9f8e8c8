/*
 * open() builds QRCodeActivity from an intent and runs pending main-looper work. feedFrame()
 * paints a QR code into a synthetic camera frame and hands it to every frame processor registered
 * on the CameraView, so decoding runs without a camera. The tests check how QRCodeConfig shapes
 * the screen, which frames lead to a result, and how a camera error ends the activity. Results are
 * read from the activity's shadow result code and result intent.
 */
package com.zalrevio.libqrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.engine.CameraEngine;
import com.otaliastudios.cameraview.engine.offset.Angles;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;
import com.zalrevio.libqrcode.bean.QRCodeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The scan screen on Robolectric's portrait 320x470 display. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

    /**
     * setup() runs the lifecycle up to resume. The idle then runs work the activity posted while
     * starting.
     */
    public static QRCodeActivity open(Intent intent) {
        QRCodeActivity screen = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Feeds the frame processors a white 640x480 NV21 frame with text's QR code at (x, y). */
    public static void feedFrame(QRCodeActivity screen, String text, int x, int y) throws Exception {
        // The QR code's module matrix is scaled to 160 × 160 pixels.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        // NV21 holds 640 × 480 luma bytes followed by half as many chroma bytes: 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Only the luma plane is filled with white. The chroma bytes stay 0, which the decoder
        // ignores.
        Arrays.fill(nv21, 0, 640 * 480, (byte) 255);
        for (int k = 0; k < 160 * 160; k++) {
            // k walks the matrix row by row: row k / 160, column k % 160, placed at (x + column, y
            // + row). For example, k = 161 lands at index (y + 1) * 640 + x + 1. Dark modules are
            // written as luma 0.
            nv21[(y + k / 160) * 640 + x + k % 160] = qr.get(k % 160, k / 160) ? 0 : (byte) 255;
        }
        // A manager with one buffer, set up for NV21 at 640 × 480, so getFrame can wrap the byte
        // array.
        ByteBufferFrameManager manager = new ByteBufferFrameManager(1, null);
        manager.setUp(ImageFormat.NV21, new Size(640, 480), new Angles());
        Field processors = CameraView.class.getDeclaredField("mFrameProcessors");
        processors.setAccessible(true);
        // The activity's decoder is among CameraView's private frame processors, so each one
        // receives the frame directly.
        for (FrameProcessor processor : (List<FrameProcessor>) processors.get(screen.findViewById(R.id.camera_view))) {
            processor.process(manager.getFrame(nv21, 0));
        }
    }

    @Test
    public void opensWithLayoutViewsAndConfig() throws Exception {
        QRCodeConfig config = new QRCodeConfig();
        config.setNavTitle("Pay");
        config.setUnableScanShow(true);
        config.setFlashSwitchShow(true);
        config.setCornerColor("#ff0000");
        // The config travels in the intent and sets the title, shows the unable-to-scan button and
        // the flash switch, and colours the corners.
        QRCodeActivity screen = open(new Intent().putExtra(QRCodeActivity.EXTRA_CONFIG, config));
        assertEquals("Pay", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(screen.getString(R.string.barcode_auto_scanning), ((TextView) screen.findViewById(R.id.tv_hint)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_unable).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sw_light).getVisibility());

        ScanView scanView = screen.findViewById(R.id.scan_view);
        Rect frame = scanView.getScanFrame();
        Canvas canvas = new Canvas();
        scanView.draw(canvas);
        // Legacy Canvas paints fills as outlines; rects drawn: frame, first corner
        ShadowCanvas.RectPaintHistoryEvent corner = shadowOf(canvas).getDrawnRect(1);
        // The first corner starts at the scan frame's top-left point, and its paint is red from
        // "#ff0000".
        assertEquals(frame.left + "," + frame.top, (int) corner.left + "," + (int) corner.top);
        assertEquals(Color.RED, corner.paint.getColor());

        // Clicking the light switch sets the camera's flash to TORCH.
        screen.findViewById(R.id.sw_light).performClick();
        assertEquals(Flash.TORCH, ((CameraView) screen.findViewById(R.id.camera_view)).getFlash());
    }

    @Test
    public void framesOutsideScanAreaOrOfAnotherDecodeTypeAreSkipped() throws Exception {
        QRCodeConfig bar = new QRCodeConfig();
        bar.setDecodeType("bar");
        QRCodeActivity screen = open(new Intent().putExtra(QRCodeActivity.EXTRA_CONFIG, bar));
        // A QR code at (240, 160) spans to (400, 320), centred in the 640 × 480 frame. The "bar"
        // decode type leaves it undecoded, so the screen stays open.
        feedFrame(screen, "code", 240, 160);
        assertFalse(screen.isFinishing());

        bar.setDecodeType(null);
        screen = open(new Intent().putExtra(QRCodeActivity.EXTRA_CONFIG, bar));
        // With the decode type cleared, a code in the corner lies outside the scan area and is
        // skipped. The centred code is decoded and returned with RESULT_OK.
        feedFrame(screen, "code", 0, 0);
        assertFalse(screen.isFinishing());
        feedFrame(screen, "code", 240, 160);
        assertEquals(QRCodeActivity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("code", shadowOf(screen).getResultIntent().getStringExtra(QRCodeActivity.EXTRA_RESULT));
    }

    @Test
    public void cameraErrorFailsWithItsText() throws Exception {
        QRCodeActivity screen = open(new Intent());
        Field callbacks = CameraView.class.getDeclaredField("mCameraCallbacks");
        callbacks.setAccessible(true);
        ((CameraEngine.Callback) callbacks.get(screen.findViewById(R.id.camera_view)))
                .dispatchError(new CameraException(CameraException.REASON_NO_CAMERA));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(QRCodeActivity.RESULT_FAIL, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getStringExtra(QRCodeActivity.EXTRA_RESULT).contains("CameraException"));
    }
}
