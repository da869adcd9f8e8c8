package com.zalrevio.libqrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalrevio.libqrcode.utils.Utils;

/**
 * Overlay over the camera preview: a centred square scan frame filled with a grid and marked by
 * its four corners. It is laid out over the whole camera view, so both share one coordinate space.
 */
public class ScanView extends View {

    /**
     * Side of the scan frame as a share of the view's shorter side.
     */
    private static final float FRAME_RATIO = 0.7f;

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int gridSpacing;
    private final int cornerLength;
    private final int cornerWidth;

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridSpacing = Utils.dp2px(context, 16f);
        cornerLength = Utils.dp2px(context, 20f);
        cornerWidth = Utils.dp2px(context, 4f);
        // Same defaults as QRCodeConfig, until the activity applies the configured colours.
        gridPaint.setColor(Color.parseColor("#248BF2"));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(Utils.dp2px(context, 1f));
        cornerPaint.setColor(Color.parseColor("#ffffff"));
        cornerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 设置网格颜色，如 "#248BF2"
     */
    public void setGridColor(String color) {
        gridPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    /**
     * 设置四个角的颜色，如 "#ffffff"
     */
    public void setCornerColor(String color) {
        cornerPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    /**
     * The scan frame in view pixels: a square centred in the view. Empty before layout.
     */
    public Rect getScanFrame() {
        int width = getWidth();
        int height = getHeight();
        int side = (int) (Math.min(width, height) * FRAME_RATIO);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /**
     * Maps the scan frame onto a camera frame of the given size, already turned to the view's
     * orientation (Utils.processFrame rotates portrait frames before calling this). The preview
     * fills the view by centre cropping: the camera frame is scaled by the larger of the two
     * ratios and the overflow is cut evenly from both sides. For a 1080x2340 view and a 1080x1920
     * frame, the scale is 1.21875 and 118px are cut on each side, so the 756px frame at left 162
     * maps to left 229, about 620 wide.
     */
    public Rect getScanAreaRect(int frameWidth, int frameHeight) {
        Rect scanFrame = getScanFrame();
        float scale = Math.max(1f * getWidth() / frameWidth, 1f * getHeight() / frameHeight);
        float offsetX = (frameWidth * scale - getWidth()) / 2;
        float offsetY = (frameHeight * scale - getHeight()) / 2;
        // Casting floors, so the edges stay inside the camera frame.
        return new Rect(
                (int) ((scanFrame.left + offsetX) / scale),
                (int) ((scanFrame.top + offsetY) / scale),
                (int) ((scanFrame.right + offsetX) / scale),
                (int) ((scanFrame.bottom + offsetY) / scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect frame = getScanFrame();
        if (frame.isEmpty()) {
            return;
        }

        // 网格：从边框开始每隔 gridSpacing 画一条线，边框本身也画出
        canvas.drawRect(frame, gridPaint);
        for (int x = frame.left + gridSpacing; x < frame.right; x += gridSpacing) {
            canvas.drawLine(x, frame.top, x, frame.bottom, gridPaint);
        }
        for (int y = frame.top + gridSpacing; y < frame.bottom; y += gridSpacing) {
            canvas.drawLine(frame.left, y, frame.right, y, gridPaint);
        }

        // 四个角：每个角一横一竖两段，画在边框内侧
        // 左上
        canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, cornerPaint);
        canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, cornerPaint);
        // 右上
        canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, cornerPaint);
        canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, cornerPaint);
        // 左下
        canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, cornerPaint);
        canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, cornerPaint);
        // 右下
        canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, cornerPaint);
        canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, cornerPaint);
    }
}
