/*
 * Helpers for a QR code module: setting up a transparent status bar, converting dp to pixels,
 * writing a QR code image to a file and decoding camera frames. generateQRCode encodes the content
 * with ZXing into a black-and-white bitmap. It can load a logo from a URL or a local path and
 * overlay it through addLogoToQRCode, then writes the result as a JPEG. processFrame takes one
 * camera preview frame and rotates its luminance data when the screen is portrait. It then crops
 * the data to the scan view's area, tries two binarizers in turn with the given reader and resets
 * that reader afterwards.
 */
package com.zalrevio.libqrcode.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.utils.HttpUtils;
import com.zalrevio.libqrcode.ScanView;
import com.zalrevio.libqrcode.bean.QRCodeGenerateConfig;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.size.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.Map;

import okhttp3.Response;

public class Utils {

    /**
     * 设置沉浸式状态栏
     */
    public static void makeStatusBarTransparent(Activity activity) {
        // The status bar color and these window flags need API 21, so older devices keep their
        // default bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Keeps the existing visibility bits and adds layout flags so content is laid out behind
        // the status bar, which is then painted transparent.
        int option = window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(option);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static int dp2px(Context context, float dpValue) {
        // The int cast rounds down; for example 10 dp at density 2.75 gives 27.5 and returns 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                context.getResources().getDisplayMetrics());
    }

    /**
     * 屏幕方向转化 true 竖屏 false 横屏
     */
    private static boolean isPortrait(final Context pContext) {
        // Compares the default display's size in pixels: taller than wide is portrait, and a
        // square display counts as landscape. Without a window manager it falls back to portrait.
        WindowManager windowManager = (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE);
        boolean isPortrait = true;
        if (windowManager != null) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            if (size.y > size.x) {// 竖屏
                isPortrait = true;
            } else {// 横屏
                isPortrait = false;
            }
        }
        return isPortrait;
    }

    /**
     * 如果 path 是包含 file:// 则提取为文件真实路径
     */
    private static String getAbsolutePath(String path) {
        if (!TextUtils.isEmpty(path) && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    /**
     * 在二维码中心添加logo
     */
    private static Bitmap addLogoToQRCode(Bitmap rawQRCode, Bitmap logo) {
        // With either bitmap missing, the code image is returned as it is.
        if (rawQRCode == null || logo == null) {
            return rawQRCode;
        }
        int rawWidth = rawQRCode.getWidth();
        int rawHeight = rawQRCode.getHeight();

        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();


        // Scale factor that makes the logo one fifth as wide as the code, keeping its aspect
        // ratio; a 500 px code with a 200 px logo gives 0.5, so the logo is drawn 100 px wide.
        float sx = 1.0f * rawWidth / 5 / logoWidth;

        Bitmap resultBmp = Bitmap.createBitmap(rawWidth, rawHeight, Bitmap.Config.ARGB_8888);

        try {
            Canvas canvas = new Canvas(resultBmp);
            canvas.drawBitmap(rawQRCode, 0, 0, null);
            // Scaling about the canvas centre and then drawing the logo centred in unscaled
            // coordinates keeps the logo's centre on the code's centre while resizing it.
            canvas.scale(sx, sx, rawWidth >> 1, rawHeight >> 1);
            canvas.drawBitmap(logo, (rawWidth - logoWidth) >> 1, (rawHeight - logoHeight) >> 1, null);

            canvas.save();
            canvas.restore();

        } catch (Exception e) {
            // On a drawing failure the caller receives null instead of a bitmap.
            resultBmp = null;
            e.printStackTrace();
        }
        return resultBmp;
    }

    /**
     * 将二维码图片添加到指定路径
     */
    public static boolean generateQRCode(Context context, QRCodeGenerateConfig config) throws Exception {
        // Returns true once the file is written; encoding, download, decoding and write failures
        // are thrown to the caller instead.
        String generatePath = getAbsolutePath(config.getGeneratePath());
        QRCodeGenerateConfig.Options options = config.getOptions();
        int width = options.getWidth();
        int height = options.getHeight();
        String logoPath = getAbsolutePath(options.getLogoPath());

        // Highest error correction leaves the most room for the centre logo to cover modules;
        // margin 0 drops the quiet zone so the modules fill the requested width and height.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // 容错级别 这里选择最高H级别
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix bitMatrix = new MultiFormatWriter().encode(config.getContent(), BarcodeFormat.QR_CODE, width, height, hints);
        // The matrix is requested at width by height, so each pixel maps to one cell: set cells
        // become opaque black, the rest opaque white, stored row by row at index y * width + x.
        int[] pixels = new int[width * height];
        // 下面这里按照二维码的算法，逐个生成二维码的图片，
        // 两个for循环是图片横列扫描的结果
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bitMatrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }
            }
        }

        // 生成二维码图片的格式，使用ARGB_8888
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        Bitmap logo = null;
        if (!TextUtils.isEmpty(logoPath)) {
            try {
                File logoFile = null;
                // URLs are fetched with a blocking OkGo call and saved into the app cache
                // directory under a name derived from the response, so the calling thread waits
                // for the download.
                if (logoPath.startsWith("http")) {
                    Response response = OkGo.<File>get(logoPath).execute();
                    FileConvert fileConvert = new FileConvert(context.getCacheDir().getAbsolutePath(), HttpUtils.getNetFileName(response, logoPath));
                    logoFile = fileConvert.convertResponse(response);
                } else {
                    logoFile = new File(logoPath);
                }

                // A file that doesn't exist or can't be decoded leaves logo null, and the plain
                // code is written.
                if (logoFile != null && logoFile.exists()) {
                    logo = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                }
            } catch (Throwable e) {
                // Wraps any failure, errors included, so callers only need to catch Exception.
                throw new Exception(e);
            }
        }

        if (logo != null) {
            // The combined image is a new bitmap, so both inputs are recycled once it has been
            // drawn.
            Bitmap logoBitmap = addLogoToQRCode(bitmap, logo);
            bitmap.recycle();
            logo.recycle();
            bitmap = logoBitmap;
        }

        File file = new File(generatePath);
        // Any existing file at the target path is removed first; the JPEG is written at quality 85
        // and the stream is closed even when compression fails.
        file.delete();
        try (FileOutputStream os = new FileOutputStream(generatePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
        }
        // Frees the pixel memory now that the file is written.
        bitmap.recycle();
        return true;
    }

    /**
     * 对相机数据进行计算，获取扫码结果
     */
    public static String processFrame(Frame frame, ScanView scanView, MultiFormatReader reader) {
        // Returns null when the frame carries no data or size, or when neither binarizer finds a
        // code.
        byte[] data = frame.getData();
        Size size = frame.getSize();
        if (data == null || size == null) {
            return null;
        }
        int width = size.getWidth();
        int height = size.getHeight();

        // 竖屏，则顺时针旋转90度
        if (isPortrait(scanView.getContext())) {
            // Only the first width * height bytes, the luminance plane, are moved; pixel (x, y)
            // goes to row x, column height - 1 - y. With width 4 and height 2, the top-left pixel
            // lands at index 1, the top-right of the new 2-wide image, and width and height are
            // then swapped.
            byte[] rotatedData = new byte[data.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++)
                    rotatedData[x * height + height - y - 1] = data[x + y * width];
            }
            data = rotatedData;
            width = size.getHeight();
            height = size.getWidth();
        }

        Result rawResult = null;
        try {
            // 截取扫描区域数据
            Rect cropRect = scanView.getScanAreaRect(width, height);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    cropRect.left, cropRect.top,
                    cropRect.width(), cropRect.height(), false);

            // 先用 globalBinarizer 识别
            try {
                // A miss here is ignored so the second binarizer gets a try on the same cropped
                // source.
                rawResult = reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
            } catch (NotFoundException ignored) {
            }

            // 再用 HybridBinarizer 识别
            if (rawResult == null) {
                // A NotFoundException from this second attempt is caught by the outer handler and
                // leaves the result null.
                rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                if (rawResult != null) {
                    Log.d("processFrame", "GlobalHistogramBinarizer \u6ca1\u8bc6\u522b\u5230\uff0cHybridBinarizer \u80fd\u8bc6\u522b\u5230");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clears the reader's state after every frame, found or not, so the caller can pass
            // the same reader for the next frame.
            reader.reset();
        }

        // Only a decoded result with non-null text counts.
        if (rawResult != null && rawResult.getText() != null) {
            String text = rawResult.getText();
            Log.d("processFrame", "rawResult.getText() = " + rawResult.getText());
            return text;
        }
        return null;
    }
}
