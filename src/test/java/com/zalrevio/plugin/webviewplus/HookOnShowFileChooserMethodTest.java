/*
 * Drives a page's file input through DaemonActivity's Cordova web view and its chrome client, with
 * Robolectric shadows playing the camera, the permission prompt and activity results. choose calls
 * onShowFileChooser and, when capture is asked, answers the CAMERA permission request. capture
 * then checks the single camera intent and its FileProvider output Uri before returning RESULT_OK.
 * Every value the page would receive lands in answers, where null means no file, and setUp empties
 * the started-activity queue and FileProvider's static root cache so each test starts from the
 * same state.
 */
package com.zalrevio.plugin.webviewplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.Screen;
import com.zalrevio.core.base.SystemWebChromeClientExt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** A page's file input in DaemonActivity's Cordova web view, through the woven chrome client. */
@RunWith(RobolectricTestRunner.class)
public class HookOnShowFileChooserMethodTest {

    private DaemonActivity daemon;
    private WebView web;
    /**
     * Holds one entry per ValueCallback answer; a null entry means the chooser ended without
     * files.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        daemon = Screen.startDaemon(null);
        web = (WebView) Screen.appView(daemon).getView();
        shadowOf(daemon).getNextStartedActivityForResult(); // nothing of the start-up left over
        // FileProvider caches its roots statically: drop those of an earlier test's temp dirs
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Builds params with one accept type in MODE_OPEN; createIntent yields the ACTION_GET_CONTENT
     * intent that the path without capture starts.
     */
    private static WebChromeClient.FileChooserParams params(String accept, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        };
    }

    /** Shows the chooser as the page does and answers Cordova's permission request. */
    private void choose(String accept, boolean capture, int grant) throws Exception {
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        // The client must be the extended class, and a return of true means it kept the callback
        // for a later answer.
        assertTrue(client instanceof SystemWebChromeClientExt);
        assertTrue(client.onShowFileChooser(web, answers::add, params(accept, capture)));
        // Without capture no permission is asked, so there is nothing to answer.
        if (!capture) {
            return;
        }
        ShadowActivity.PermissionsRequest req = shadowOf(daemon).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, req.requestedPermissions);
        // The prompt is itself queued as a started activity, and taking it off leaves the next
        // dequeue to the camera intent.
        shadowOf(daemon).getNextStartedActivityForResult(); // the system permission prompt
        // A grant of 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; only a grant updates the
        // app's permissions, so a later check agrees with the result.
        if (grant == 0) {
            shadowOf(daemon.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        daemon.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{grant});
        // Runs the work that the permission result posted to the main looper, such as starting the
        // camera or showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Uri capture(String accept, String action, String ext) throws Exception {
        choose(accept, true, 0);
        ShadowActivity.IntentForResult started = shadowOf(daemon).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zalrevio.yunke.qdzs.fileprovider", out.getAuthority());
        assertTrue(out.getPath().endsWith(ext));
        assertNull("one camera only", shadowOf(daemon).getNextStartedActivityForResult());
        // RESULT_OK comes with no data, so the answer must be the EXTRA_OUTPUT Uri itself.
        shadowOf(daemon).receiveResult(started.intent, Activity.RESULT_OK, null);
        return out;
    }

    @Test
    public void imageCaptureAnswersTheFileProviderUri() throws Exception {
        for (Class<?> c : new Class<?>[]{org.apache.cordova.engine.SystemWebChromeClient.class, SystemWebChromeClientExt.class}) {
            // Fields named ajc$ show that each class has been woven, and this is checked before
            // the chooser is exercised.
            assertTrue(c + " woven", java.util.Arrays.stream(c.getDeclaredFields()).anyMatch(f -> f.getName().startsWith("ajc$")));
        }
        Uri out = capture("image/*", MediaStore.ACTION_IMAGE_CAPTURE, ".jpg");
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{out}, answers.get(0));
    }

    @Test
    public void videoCaptureAnswersAnMp4Uri() throws Exception {
        Uri out = capture("video/*", MediaStore.ACTION_VIDEO_CAPTURE, ".mp4");
        assertArrayEquals(new Uri[]{out}, answers.get(0));
    }

    @Test
    public void cancelledCameraAnswersNull() throws Exception {
        choose("image/*", true, 0);
        ShadowActivity.IntentForResult started = shadowOf(daemon).getNextStartedActivityForResult();
        // A cancelled camera answers null once rather than the prepared output Uri.
        shadowOf(daemon).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void refusedPermissionShowsDialogWhoseButtonsAnswerNull() throws Exception {
        // Refuses twice, clicking the negative button the first time and the positive one the
        // second; each choose raises a fresh dialog.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            choose("image/*", true, -1);
            assertNull(shadowOf(daemon).getNextStartedActivityForResult());
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("未获得相机权限，请在设置中开启", shadowOf(dialog).getMessage().toString());
            assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertEquals("去设置", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both buttons answer null, and the positive one also opens the app's details settings,
        // started without a result.
        assertEquals(2, answers.size());
        assertNull(answers.get(0));
        assertNull(answers.get(1));
        Intent settings = shadowOf(daemon).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void withoutCaptureCordovaChooserRunsOnce() throws Exception {
        choose("image/*", false, 0);
        ShadowActivity.IntentForResult started = shadowOf(daemon).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertNull(shadowOf(daemon).getNextStartedActivityForResult());
        Uri picked = Uri.parse("content://x/1");
        Intent data = new Intent();
        // The picked file comes back in ClipData, and the chooser passes it through as the single
        // answer.
        data.setClipData(android.content.ClipData.newRawUri("", picked));
        shadowOf(daemon).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
    }
}
