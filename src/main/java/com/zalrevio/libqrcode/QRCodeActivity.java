/*
 * Runs a full-screen camera scanner that decodes barcodes from preview frames and returns the
 * decoded text to the caller as an activity result. onCreate reads a QRCodeConfig from the intent
 * and fills in a blank title or tip, binds the views, registers the camera listeners, wires the
 * buttons, and then builds a ZXing reader whose format list depends on the config's decode type.
 * Each preview frame goes through Utils.processFrame with the scan view and that reader, and the
 * first non-null text finishes the activity with RESULT_OK and EXTRA_RESULT. Camera errors and the
 * unable-to-scan button end with RESULT_FAIL, while the back button and back navigation end with
 * RESULT_CANCELED.
 */
package com.zalrevio.libqrcode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.zalrevio.libqrcode.bean.QRCodeConfig;
import com.zalrevio.libqrcode.utils.Utils;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class QRCodeActivity extends AppCompatActivity {

    private static final String TAG = "QRCodeActivity";

    /**
     * Request code the caller sees in its result callback for scans launched through start.
     */
    public static final int REQUEST_CODE = 100;
    /**
     * Custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_FAIL = -2;

    public static final String EXTRA_CONFIG = "extra_config";
    public static final String EXTRA_RESULT = "extra_result";

    /**
     * Set in initQRCodeConfig before any view binding or reader setup reads it, and never null
     * after that.
     */
    private QRCodeConfig qrCodeConfig;
    /**
     * Assigned in setupReader and read by the frame processor each time a frame is processed.
     */
    private MultiFormatReader multiFormatReader;

    private CameraView cameraView;
    private ScanView scanView;
    private ImageView btnBack;
    private TextView tvTitle;
    private TextView tvHint;
    private FrameLayout swLight;
    private TextView btnUnable;
    private CheckBox cbLight;

    /**
     * Wraps the config in an intent and hands it to the given starter with REQUEST_CODE, leaving
     * the launch itself to the caller.
     */
    public static void start(Context context, QRCodeConfig config, QRCodeStater stater) {
        Intent starter = new Intent(context, QRCodeActivity.class);
        starter.putExtra(EXTRA_CONFIG, config);
        stater.execute(starter, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.makeStatusBarTransparent(this);
        setContentView(R.layout.activity_qrcode);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Must run before initView and setupReader, because both read qrCodeConfig.
        initQRCodeConfig();

        initView();

        initCamera();

        initListener();

        // The frame processor looks up multiFormatReader only when a frame is processed, not when
        // it is registered, so creating the reader after initCamera is allowed.
        setupReader();
    }

    private void initQRCodeConfig() {
        Intent intent = getIntent();
        // A missing extra yields null, so a default config is used. A blank title or tip is then
        // replaced with string resources, and any text the caller supplied is kept.
        qrCodeConfig = intent.getParcelableExtra(EXTRA_CONFIG);
        if (qrCodeConfig == null) {
            qrCodeConfig = new QRCodeConfig();
        }
        if (TextUtils.isEmpty(qrCodeConfig.getNavTitle())) {
            qrCodeConfig.setNavTitle(getString(R.string.barcode_scanning));
        }
        if (TextUtils.isEmpty(qrCodeConfig.getTip())) {
            qrCodeConfig.setTip(getString(R.string.barcode_auto_scanning));
        }
    }

    private void initView() {
        cameraView = findViewById(R.id.camera_view);
        scanView = findViewById(R.id.scan_view);
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tvHint = findViewById(R.id.tv_hint);
        swLight = findViewById(R.id.sw_light);
        btnUnable = findViewById(R.id.btn_unable);
        cbLight = findViewById(R.id.cb_light);
        // Posting defers the binding until the scan view is attached and laid out.
        scanView.post(new Runnable() {
            @Override
            public void run() {
                tvTitle.setText(qrCodeConfig.getNavTitle());
                tvHint.setText(qrCodeConfig.getTip());
                btnUnable.setVisibility(qrCodeConfig.isUnableScanShow() ? View.VISIBLE : View.GONE);
                swLight.setVisibility(qrCodeConfig.isFlashSwitchShow() ? View.VISIBLE : View.GONE);
                scanView.setGridColor(qrCodeConfig.getGridColor());
                scanView.setCornerColor(qrCodeConfig.getCornerColor());
            }
        });
    }

    private void initCamera() {
        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);
        cameraView.setAudio(Audio.OFF);
        // Binding to this activity's lifecycle lets CameraView open and close the camera as the
        // activity resumes and pauses, so no explicit open call is made here.
        cameraView.setLifecycleOwner(this);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(@NonNull CameraException exception) {
                Log.e(TAG, "onCameraError: ", exception);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_RESULT, exception.toString());
                // The error text goes into EXTRA_RESULT, so callers can tell a camera failure from
                // the unable-to-scan button, which sends RESULT_FAIL with no extra.
                setResult(RESULT_FAIL, intent);
                finish();
            }
        });
        cameraView.addFrameProcessor(new FrameProcessor() {
            @Override
            public void process(@NonNull Frame frame) {
                // A null result means nothing was decoded in this frame and scanning continues.
                // The first non-null text ends the activity with RESULT_OK.
                String result = Utils.processFrame(frame, scanView, multiFormatReader);
                if (result != null) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_RESULT, result);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private void initListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        swLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox holds the torch state: it is flipped first and then read, so each
                // tap alternates between TORCH and OFF.
                cbLight.toggle();
                cameraView.setFlash(cbLight.isChecked() ? Flash.TORCH : Flash.OFF);
            }
        });
        btnUnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_FAIL);
                finish();
            }
        });
        // Posted so the scan view has its size and getScanFrame returns real bounds. The hint,
        // button and switch are then placed relative to the frame's edges.
        scanView.post(new Runnable() {
            @Override
            public void run() {
                final Rect scanFrame = scanView.getScanFrame();
                // A second post waits for tvHint to be measured, so its height lifts it fully
                // above the frame. For example, with top 600px, 18dp at density 3 (54px) and
                // height 60px, translationY is 600 - 54 - 60 = 486.
                tvHint.post(new Runnable() {
                    @Override
                    public void run() {
                        tvHint.setTranslationY(scanFrame.top - Utils.dp2px(QRCodeActivity.this, 18f) - tvHint.getMeasuredHeight());
                    }
                });
                // The unable button sits 18dp below the frame's bottom edge, and the flash switch
                // sits 80dp below it.
                btnUnable.setTranslationY(scanFrame.bottom + Utils.dp2px(QRCodeActivity.this, 18f));
                swLight.setTranslationY(scanFrame.bottom + Utils.dp2px(QRCodeActivity.this, 80f));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super, so leaving through the back press reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array leaves this true, so the camera is opened in that case as
        // well.
        boolean allPermissionsOk = true;
        for (int result : grantResults) {
            allPermissionsOk = allPermissionsOk && result == PackageManager.PERMISSION_GRANTED;
        }
        // The camera is opened only when every permission was granted and it is not already open.
        // Any denial shows the toast.
        if (allPermissionsOk && !cameraView.isOpened()) {
            cameraView.open();
        } else {
            Toast.makeText(this, getString(R.string.barcode_no_camera_permission), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置 reader 参数
     */
    private void setupReader() {
        // Filled by the switch below and passed as the POSSIBLE_FORMATS hint, which limits the
        // decoders MultiFormatReader tries.
        List<BarcodeFormat> formats = new ArrayList<>();

        // "bar" limits decoding to one-dimensional formats and "qr" to two-dimensional ones. Any
        // other value, null too, tries every format.
        switch (String.valueOf(qrCodeConfig.getDecodeType())) {
            case "bar":
                formats.add(BarcodeFormat.CODABAR);
                formats.add(BarcodeFormat.CODE_39);
                formats.add(BarcodeFormat.CODE_128);
                formats.add(BarcodeFormat.CODE_93);
                formats.add(BarcodeFormat.EAN_8);
                formats.add(BarcodeFormat.EAN_13);
                formats.add(BarcodeFormat.ITF);
                formats.add(BarcodeFormat.UPC_A);
                formats.add(BarcodeFormat.UPC_E);
                break;
            case "qr":
                formats.add(BarcodeFormat.DATA_MATRIX);
                formats.add(BarcodeFormat.MAXICODE);
                formats.add(BarcodeFormat.PDF_417);
                formats.add(BarcodeFormat.QR_CODE);
                break;
            default:
                formats.addAll(Arrays.asList(BarcodeFormat.values()));
                break;
        }

        // TRY_HARDER makes ZXing spend more time per frame to find codes, and CHARACTER_SET tells
        // it to read text bytes as UTF-8.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, true);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
    }
}
