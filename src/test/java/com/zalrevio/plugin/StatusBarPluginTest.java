/*
 * Checks the StatusBar plugin as a page drives it through Bridge.exec on a started DaemonActivity.
 * It first checks the state that the StatusBar preferences leave at start, then how each action
 * changes the decor's system UI flags, the window flags and the status bar colour. Assertions
 * straight after a plain Bridge.exec read the window at once, so they rely on the action having
 * taken effect when exec returns; call is used only where the action's answer itself is checked.
 */
package com.zalrevio.plugin;

import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
import static android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Window;

import com.zalrevio.core.activity.Bridge;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * StatusBar as the page calls it: config.xml's StatusBar* preferences at start, then the actions.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusBarPluginTest {

    /**
     * Reads the decor view's system UI visibility bits, which the style and overlay actions set or
     * clear.
     */
    private static int ui(Window window) {
        return window.getDecorView().getSystemUiVisibility();
    }

    private static String call(DaemonActivity daemon, String action, Object... args) throws Exception {
        // Returns the message of the last result after await(1), e.g. "true" from _ready or the
        // JSON error from blink.
        return Bridge.exec(daemon, "StatusBar", action, args).await(1).last().getMessage();
    }

    @Test
    public void preferencesAppliedAtStart() throws Exception {
        Window window = Screen.startDaemon(null).getWindow();
        // overlays true, transparent background, default style (dark icons)
        assertEquals(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
                ui(window));
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        // The transparent colour is only drawn when the window draws the system bar background,
        // hence this flag check.
        assertTrue((window.getAttributes().flags & FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
    }

    @Test
    public void actionsChangeWindowAndDecor() throws Exception {
        DaemonActivity daemon = Screen.startDaemon(null);
        Window window = daemon.getWindow();
        // _ready answers "true" while the bar is shown, and _height answers a positive number.
        assertEquals("true", call(daemon, "_ready"));
        assertTrue(Integer.parseInt(call(daemon, "_height")) > 0);

        Bridge.exec(daemon, "StatusBar", "styleLightContent");
        // styleLightContent clears only the light-status-bar bit, giving light icons.
        assertEquals(0, ui(window) & SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        Bridge.exec(daemon, "StatusBar", "overlaysWebView", false);
        // the stored light style survives the reset of the flags
        assertEquals(SYSTEM_UI_FLAG_LAYOUT_STABLE, ui(window));
        Bridge.exec(daemon, "StatusBar", "styleDefault");
        // styleDefault puts the light bit back beside LAYOUT_STABLE, and LAYOUT_FULLSCREEN stays
        // off after overlaysWebView(false).
        assertEquals(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, ui(window));

        Bridge.exec(daemon, "StatusBar", "setBackgroundColor", "#FF0000");
        assertEquals(Color.RED, window.getStatusBarColor());
        // An unparsable colour sets the bar transparent instead of keeping the red.
        Bridge.exec(daemon, "StatusBar", "setBackgroundColor", "no colour");
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());

        // hide sets FLAG_FULLSCREEN and turns _ready to "false"; show clears the flag and _ready
        // is "true" again.
        Bridge.exec(daemon, "StatusBar", "hide");
        assertTrue((window.getAttributes().flags & FLAG_FULLSCREEN) != 0);
        assertEquals("false", call(daemon, "_ready"));
        Bridge.exec(daemon, "StatusBar", "show");
        assertEquals(0, window.getAttributes().flags & FLAG_FULLSCREEN);
        assertEquals("true", call(daemon, "_ready"));

        // An action the plugin lacks answers a JSON error with code -1.
        assertEquals("{\"code\":-1,\"message\":\"not support blink\"}", call(daemon, "blink"));
    }
}
