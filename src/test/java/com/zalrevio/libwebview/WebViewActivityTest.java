/*
 * Drives WebViewActivity under Robolectric. Each test builds the activity from an intent carrying
 * a URL and a WebViewOptions parsed from lenient JSON, then inspects its views by id, the Cordova
 * web view read reflectively from CordovaActivity, and the ShadowWebView that records loads,
 * history and the clients the activity installed. Tests call those clients' callbacks directly to
 * play page progress, titles, errors and long presses. They poll the main looper with idleUntil
 * wherever the activity answers later, such as image downloads, plugin copying or reloads. The
 * plugin tests write files into the app's www dir, which later starts in the same test then read.
 */
package com.zalrevio.libwebview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginEntry;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** WebViewActivity started by the intent its callers build: EXTRA_URL and EXTRA_OPTIONS. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Nothing ever fetches this URL: the shadow web view only records loads, and the tests feed
     * page events to the clients by hand.
     */
    private static final String URL = "http://localhost/a";
    /**
     * Image bytes decoded from base64, queued on a MockWebServer wherever a test needs a
     * downloadable image for the title bar or for saving.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

    /**
     * Replaced by each start and by the direct builds in some tests; field reads private fields
     * from this instance.
     */
    private WebViewActivity aty;
    /**
     * Cached by start, possibly as null; tests that wait for the web view to appear call web()
     * again instead of trusting this value.
     */
    private WebView web;

    /**
     * Each call builds a new activity and runs setup, so one test can start several times,
     * replacing aty and web each time. The options text goes through org.json first, which accepts
     * unquoted keys and single-quoted values, and GsonInit then maps that JSONObject onto
     * WebViewOptions.
     */
    private void start(String url, String options) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_URL, url)
                .putExtra(WebViewActivity.EXTRA_OPTIONS, GsonInit.fromJson(new JSONObject(options), WebViewOptions.class));
        aty = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        web = web();
    }

    private WebView web() {
        try {
            // appView is private to CordovaActivity, so it is read by reflection; it stays null
            // while the activity has not built its web view, which the plugin tests use to see
            // that nothing was loaded.
            Object appView = field(CordovaActivity.class, "appView");
            // getView returns a plain View; the cast assumes the Cordova engine's view is an
            // android WebView.
            return appView == null ? null : (WebView) ((org.apache.cordova.CordovaWebView) appView).getView();
        } catch (Exception e) {
            // Checked reflection errors are rethrown unchecked so web() can be called inside
            // idleUntil lambdas, since a BooleanSupplier cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * The field is looked up on the class passed in, not on WebViewActivity, so private fields
     * declared in CordovaActivity are found; the value is read from the current aty.
     */
    private Object field(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(aty);
    }

    /**
     * The generic return lets callers assign straight to TextView or ProgressBar; a wrong type
     * fails with ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return aty.findViewById(id);
    }

    private ShadowWebView sweb() {
        return shadowOf(web);
    }

    /**
     * Polls for at most 500 rounds, each idling the main looper and then sleeping 10 ms, which
     * gives other threads roughly 5 seconds. On timeout it returns quietly, leaving the following
     * assertion to report the failure.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Returns the first view whose text matches; with no match the list stays empty and get(0)
     * throws IndexOutOfBoundsException.
     */
    private static View withText(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out.get(0);
    }

    @Test
    public void titleBarProgressAndUserAgentFollowOptions() throws Exception {
        // The colours map to the constants asserted below: '#ff0000' is Color.RED for the title
        // and '#0000ff' is Color.BLUE for the bar background, while buttonColor is set but not
        // checked.
        start(URL, "{navigationBar:{title:'T',titleSize:20,titleColor:'#ff0000',buttonColor:'#00ff00',color:'#0000ff'},"
                + "progressColor:'#123456',appendUserAgent:'sfx'}");
        TextView title = view(R.id.tv_title);
        assertEquals(View.VISIBLE, view(R.id.title_bar).getVisibility());
        assertEquals("T", title.getText().toString());
        assertEquals(20f, title.getTextSize(), 0.01f);
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) view(R.id.title_bar).getBackground()).getColor());
        assertEquals(View.VISIBLE, view(R.id.btn_menu).getVisibility());
        // The activity appends its own marker and then appendUserAgent, each after a space, to the
        // user agent.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" TJWebView sfx"));

        ProgressBar progress = view(R.id.load_progress);
        // progressColor is applied by giving the bar a ClipDrawable as its progress drawable.
        assertTrue(progress.getProgressDrawable() instanceof ClipDrawable);
        // At 40 the bar shows and holds that value; at 100 it is hidden.
        sweb().getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        sweb().getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // An explicit navigationBar title wins over the page title, so the text stays T.
        sweb().getWebChromeClient().onReceivedTitle(web, "Page");
        assertEquals("T", title.getText().toString());
    }

    @Test
    public void pageTitleMenuRuleAndImageBackground() throws Exception {
        // The server answers the first request with the image bytes whatever its path, so the
        // background URL below receives them.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(PNG)));
        // navigationBar.color holds an image URL here instead of a colour, and the activity later
        // sets the downloaded image as a BitmapDrawable background. With an android_asset page and
        // no hideMenu, the menu button is gone, unlike the http page of the first test.
        start("file:///android_asset/www/index.html", "{progressHide:true,navigationBar:{color:'" + server.url("/bg.png") + "'}}");
        // With no title in the options, the page's own title is shown.
        sweb().getWebChromeClient().onReceivedTitle(web, "Page");
        assertEquals("Page", ((TextView) view(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, view(R.id.btn_menu).getVisibility());
        assertEquals(View.GONE, view(R.id.load_progress).getVisibility());
        // Without appendUserAgent the user agent ends at the marker.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" TJWebView"));
        // The image arrives asynchronously, so the test polls until the background changes type.
        idleUntil(() -> view(R.id.title_bar).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(view(R.id.title_bar).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        server.shutdown();

        // A second start in the same test, now on an http URL, where hideMenu is what hides the
        // menu.
        start(URL, "{navigationBar:{hideMenu:true}}");
        assertEquals(View.GONE, view(R.id.btn_menu).getVisibility());
    }

    @Test
    public void loadErrorShowsErrorPageWithItsButtons() throws Exception {
        start(URL, "{}");
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the page start comes first, as it would in a real
        // load.
        sweb().getWebViewClient().onPageStarted(web, URL, null);
        sweb().getWebViewClient().onReceivedError(web, -2, "down", URL);
        assertEquals(View.VISIBLE, view(R.id.error_page).getVisibility());
        // Loading another URL first shows that refresh reloads the failed URL rather than the last
        // loaded one: after the click, the last loaded URL goes back to URL.
        web.loadUrl("http://localhost/b");
        view(R.id.btn_refresh).performClick();
        idleUntil(() -> URL.equals(sweb().getLastLoadedUrl()));
        assertEquals(URL, sweb().getLastLoadedUrl());
        // The network button asks for the system wireless settings; Robolectric records that
        // intent instead of starting it.
        view(R.id.btn_network).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(aty).getNextStartedActivity().getAction());
        view(R.id.btn_exit).performClick();
        assertTrue(aty.isFinishing());
    }

    @Test
    public void backWalksHistoryThenCloses() throws Exception {
        start(URL, "{navigationBar:{}}");
        // The shadow reports history only as set here, so the test picks the branch: with history,
        // back calls goBack once and the activity stays; without it, back finishes the activity.
        sweb().setCanGoBack(true);
        view(R.id.btn_back).performClick();
        assertEquals(1, sweb().getGoBackInvocations());
        assertFalse(aty.isFinishing());
        sweb().setCanGoBack(false);
        aty.onBackPressed();
        assertTrue(aty.isFinishing());
    }

    @Test
    public void withoutOptionsTheUrlLoadsAndRotates() throws Exception {
        // No EXTRA_OPTIONS at all: the activity falls back to defaults and still loads the URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra(WebViewActivity.EXTRA_URL, URL);
        // The controller is kept so configuration changes reach this same activity.
        var controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        aty = controller.get();
        assertEquals(URL, shadowOf(web()).getLastLoadedUrl());
        android.content.res.Configuration config = new android.content.res.Configuration(aty.getResources().getConfiguration());
        // Rotates to landscape and back to portrait; after the return the window must not carry
        // FLAG_FULLSCREEN.
        for (int orientation : new int[]{android.content.res.Configuration.ORIENTATION_LANDSCAPE, android.content.res.Configuration.ORIENTATION_PORTRAIT}) {
            config.orientation = orientation;
            controller.configurationChange(config);
        }
        assertEquals(0, aty.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void pageCloseEndsWithItsResult() throws Exception {
        start(URL, "{}");
        ((WebViewActivity) sweb().getJavascriptInterface("webview")).close("done");
        assertTrue(aty.isFinishing());
        // close finishes with RESULT_OK and passes its argument back as EXTRA_RETURN_RESULT.
        assertEquals(Activity.RESULT_OK, shadowOf(aty).getResultCode());
        assertEquals("done", shadowOf(aty).getResultIntent().getStringExtra(Intent.EXTRA_RETURN_RESULT));
    }

    @Test
    public void menuOpensBrowserCopiesAndRefreshes() throws Exception {
        start(URL, "{navigationBar:{}}");
        String current = "http://localhost/b";
        // Pushing b makes it the web view's current URL, so the menu must act on the page's
        // current address, not on the URL the activity started with.
        sweb().pushEntryToHistory(current);
        view(R.id.btn_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ViewGroup shares = menu.findViewById(R.id.share_container);
        // With no share app available only the browser entry is added; the two share calls below
        // returning false confirm that state.
        assertEquals("share handlers absent: browser only", 1, shares.getChildCount());
        shares.getChildAt(0).performClick();
        Intent browser = shadowOf(aty).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(current, browser.getDataString());
        assertFalse(ShareInvoke.getInstance().shareWebToWeixin(aty, false, "t", URL, "", ""));
        assertFalse(ShareInvoke.getInstance().shareWebToWeibo(aty, "t", URL, "", ""));

        // Reopens the menu; its items are still looked up through the Dialog taken after the first
        // open.
        view(R.id.btn_menu).performClick();
        ViewGroup items = menu.findViewById(R.id.menu_container);
        // The first item copies the current URL to the clipboard and shows a toast.
        items.getChildAt(0).performClick();
        ClipboardManager cm = (ClipboardManager) aty.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(current, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        // The second item reloads the current URL and closes the menu.
        items.getChildAt(1).performClick();
        idleUntil(() -> current.equals(sweb().getLastLoadedUrl()));
        assertEquals(current, sweb().getLastLoadedUrl());
        assertFalse(menu.isShowing());
    }

    /**
     * Plays a long press on whatever hit-test result is set. The listener must return false, so
     * the press is not consumed. getLatestDialog is null only if no dialog was shown earlier in
     * the test, so a press that should show none has to come first.
     */
    private Dialog press(int type, String url) {
        sweb().setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        assertFalse(shadowOf(web).getOnLongClickListener().onLongClick(web));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Confirms the save dialog by its button text, then waits, since the toast that ends the save
     * comes later than the click.
     */
    private void save(Dialog dialog, String toast) throws Exception {
        withText(dialog.getWindow().getDecorView(), "确定").performClick();
        idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageLongPressSavesToMediaStore() throws Exception {
        // Responses are served in queue order whatever the path, so i.png gets the image and j.png
        // gets the 404.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(PNG)));
        server.enqueue(new MockResponse().setResponseCode(404));
        start(URL, "{addImageLongPress:true}");
        // Collects the bytes the activity writes through the content resolver for the inserted
        // image.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // the first insert of a test gets id 1
        shadowOf(aty.getContentResolver()).registerOutputStream(
                android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        // A long press on an anchor offers no save dialog.
        assertNull(press(WebView.HitTestResult.SRC_ANCHOR_TYPE, "x"));
        save(press(WebView.HitTestResult.IMAGE_TYPE, server.url("/i.png").toString()), "保存成功");
        // The success toast alone is not enough: the bytes must have reached the registered
        // stream.
        assertTrue(saved.size() > 0);
        // The 404 download ends in the failure toast.
        save(press(WebView.HitTestResult.IMAGE_TYPE, server.url("/j.png").toString()), "保存失败");
        server.shutdown();
    }

    @Test
    public void injectPluginsKeepOnlyNamedPlugins() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Files written under this www dir steer what the activity finds on its next start.
        File www = new File(FileManager.getWwwDir(ctx));
        // injectPlugins without a cordova_plugins.js in the web dir: nothing is loaded
        start(URL, "{usePlugin:true,injectPlugins:['zalrevio-plugin-filemanager']}");
        // Waits the full 5 seconds, because the check is that nothing happens.
        idleUntil(() -> false);
        assertNull(web());

        // a plugin file without its metadata gives no list
        Files.write(new File(www, "cordova_plugins.js").toPath(), "module.exports = [];".getBytes());
        assertNull(CordovaResParser.process(ctx, List.of("zalrevio-plugin-filemanager")));
        // The asset copy carries the plugin metadata and replaces the bare file.
        try (java.io.InputStream in = ctx.getAssets().open("www/cordova_plugins.js")) {
            Files.copy(in, new File(www, "cordova_plugins.js").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Each plugin folder gets a one-byte script, so the test can see which folders reach the
        // filtered copy.
        for (String p : new String[]{"zalrevio-plugin-filemanager", "zalrevio-plugin-qrcode"}) {
            new File(www, "plugins/" + p).mkdirs();
            Files.write(new File(www, "plugins/" + p + "/x.js").toPath(), new byte[1]);
        }
        // Same options as the first start, but now with a full cordova_plugins.js, so the page
        // loads.
        start(URL, "{usePlugin:true,injectPlugins:['zalrevio-plugin-filemanager']}");
        idleUntil(() -> web() != null && URL.equals(shadowOf(web()).getLastLoadedUrl()));
        assertEquals(URL, shadowOf(web()).getLastLoadedUrl());
        // pluginEntries, also private to CordovaActivity, holds the plugins the activity loaded;
        // only FileManager remains of the named plugin.
        List<PluginEntry> entries = (List<PluginEntry>) field(CordovaActivity.class, "pluginEntries");
        assertEquals(1, entries.size());
        assertEquals("FileManager", entries.get(0).service);
        // RESOURCE_DIR under www holds the filtered copy: the named plugin's folder and a
        // cordova_plugins.js naming only it, with the qrcode plugin left out.
        File res = new File(www, CordovaResParser.RESOURCE_DIR);
        assertTrue(new File(res, "plugins/zalrevio-plugin-filemanager/x.js").exists());
        assertFalse(new File(res, "plugins/zalrevio-plugin-qrcode").exists());
        String js = new String(Files.readAllBytes(new File(res, "cordova_plugins.js").toPath()));
        assertTrue(js.contains("zalrevio-plugin-filemanager") && !js.contains("qrcode"));

        // Without injectPlugins the activity loads every plugin from config.xml, compared by count
        // with Cordova's own parse of that file.
        start(URL, "{usePlugin:true}");
        org.apache.cordova.ConfigXmlParser config = new org.apache.cordova.ConfigXmlParser();
        config.parse(ctx);
        assertEquals(config.getPluginEntries().size(), ((List<?>) field(CordovaActivity.class, "pluginEntries")).size());
    }

    @Test
    public void injectedCordovaFilesAreAnsweredFromTheFilteredCopy() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File www = new File(FileManager.getWwwDir(ctx));
        // The injection step reads both files from www, so they are copied there from the assets
        // first.
        for (String f : new String[]{"cordova.js", "cordova_plugins.js"}) {
            try (java.io.InputStream in = ctx.getAssets().open("www/" + f)) {
                Files.copy(in, new File(www, f).toPath());
            }
        }
        start(URL, "{usePlugin:true,injectPlugins:['zalrevio-plugin-filemanager']}");
        idleUntil(() -> web() != null && URL.equals(shadowOf(web()).getLastLoadedUrl()));
        // start may have cached null before the web view existed, so the view is read again after
        // the load.
        web = web();
        android.webkit.WebViewClient client = sweb().getWebViewClient();
        // Page events are played by hand; on finish the activity evaluates a script whose s.src
        // points at the filtered cordova.js.
        client.onPageStarted(web, URL, null);
        client.onPageFinished(web, URL);
        // The regex keeps only the quoted value assigned to s.src.
        String src = sweb().getLastEvaluatedJavascript().replaceAll(".*s\\.src='([^']*)'.*", "$1");
        File res = new File(www, CordovaResParser.RESOURCE_DIR);
        // The src is the absolute path of RESOURCE_DIR behind an /app_web prefix.
        assertEquals("/app_web" + res.getAbsolutePath() + "/cordova.js", src);
        for (String f : new String[]{"cordova.js", "cordova_plugins.js"}) {
            // Both files are requested under that path, cordova_plugins.js by swapping the file
            // name, and each answer must match the filtered copy on disk byte for byte.
            android.webkit.WebResourceResponse r = client.shouldInterceptRequest(web, request("http://localhost" + src.replace("cordova.js", f)));
            assertArrayEquals(Files.readAllBytes(new File(res, f).toPath()), okio.Okio.buffer(okio.Okio.source(r.getData())).readByteArray());
        }
        // a file outside the www dir is left to Cordova, which has no such asset
        Files.write(new File(www.getParentFile(), "x.js").toPath(), new byte[1]);
        // The ../ climbs from www to its parent, where x.js was written; the interceptor must not
        // answer it from disk.
        android.webkit.WebResourceResponse outside = client.shouldInterceptRequest(web, request("http://localhost/app_web" + www.getAbsolutePath() + "/../x.js"));
        // Either no response or one without data passes.
        assertTrue(outside == null || outside.getData() == null);
    }

    /**
     * A minimal GET request for shouldInterceptRequest: only the URL carries information, with no
     * headers and no main frame.
     */
    private static android.webkit.WebResourceRequest request(String url) {
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }
}
