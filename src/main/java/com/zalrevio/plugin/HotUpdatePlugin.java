/*
 * Downloads a zip of web content from a URL, unpacks it into the app's web directory and then
 * writes meta tags from the bundled variables.json into that directory's index.html. The URL,
 * options, target directory and the server's ETag are kept in shared preferences so an interrupted
 * download can be resumed: when a network becomes available, resumeDownload restarts it and a
 * Range header asks only for the missing bytes. isDownloading guards against a second download
 * starting, and curCallback receives progress (status 1), completion (status 2) and errors.
 * Preferences are cleared once unpacking is done, successful or not.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.StrUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import timber.log.Timber;

public class HotUpdatePlugin extends BaseCordovaPlugin {
    /**
     * Preference keys, all stored in a preferences file named after this class.
     */
    private static final String WWW_URL = "WWW_URL";
    private static final String WWW_DIR = "WWW_DIR";
    private static final String E_TAG = "E_TAG";
    private static final String WWW_OPTIONS = "WWW_OPTIONS";
    /**
     * Volatile because it is read and written on the Cordova thread pool, the network callback
     * thread and the page call thread.
     */
    private volatile boolean isDownloading = false;
    /**
     * Only the latest caller gets progress and the result; after a restart it stays null until the
     * page calls again, so a resumed download reports to no one.
     */
    private CallbackWrapper curCallback;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        initRegisterNetwork();
    }

    @Override
    public void onDestroy() {
        if (networkCallback != null) {
            ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {

        if ("downloadWebContent".equalsIgnoreCase(action)) {

            String url = args.getString(0);
            JSONObject options = args.optJSONObject(1);
            // Only URLs starting with "http" are accepted, which covers https.
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                if (isDownloading) {
                    // A repeat call for the same URL while it downloads takes over progress
                    // reports instead of starting again; any other URL is refused.
                    if (url.equals(getSharePrefs(WWW_URL))) {
                        curCallback = callback;
                    } else {
                        callback.defError("当前有下载任务正在进行");
                    }
                } else {
                    curCallback = callback;
                    // The target directory is worked out now and stored with the URL, so a resumed
                    // download unpacks to the same place.
                    downloadWebContent(url, options == null ? new JSONObject() : options, getWebDir(activity));
                }
            } else {
                callback.defError("不合法的url地址");
            }
            return true;
        }
        return false;
    }

    private void downloadWebContent(String url, JSONObject options, String wwwDir) {
        // Stored before the worker starts so resumeDownload can restart with the same arguments if
        // the connection drops.
        isDownloading = true;
        setSharePrefs(WWW_URL,url);
        setSharePrefs(WWW_OPTIONS,options.toString());
        setSharePrefs(WWW_DIR,wwwDir);
        cordova.getThreadPool().submit(() -> {
            InputStream is = null;
            RandomAccessFile randomFile = null;  // 随机读写文件，方便断点续传
            File zipFile;
            try {
                String fileName = url.substring(url.lastIndexOf("/"));
                String path = FileManager.getTempDir(activity).getPath();
                zipFile = new File(path + fileName);
                // 本地文件长度
                long downloadedLength = 0;
                // Resuming needs both a partial file and a stored ETag; a HEAD request checks that
                // the server still has the same file, otherwise the offset stays 0.
                if (zipFile.exists() && !TextUtils.isEmpty(getSharePrefs(E_TAG))) {
                    Response headResp = OkGo.head(url).execute();

                    String eTag = headResp.headers().get("ETag");
                    if (getSharePrefs(E_TAG).equals(eTag)) {
                        // 本地文件长度，继续下载
                        downloadedLength = zipFile.length();
                    }
                }
                // 设置要下载的片段，然后就可以断点续传了
                HttpHeaders httpHeaders = new HttpHeaders();
                // With 4096 bytes already on disk this sends "bytes=4096-"; with none it sends
                // "bytes=0-", which requests the whole file.
                httpHeaders.put("RANGE", "bytes=" + downloadedLength + "-");
                // Extra headers come from options.httpHeaderFields; each value is sent as its
                // string form, and null values are skipped.
                JSONObject httpHeaderFields = options.optJSONObject("httpHeaderFields");
                if (httpHeaderFields != null) {
                    Iterator<String> iterator = httpHeaderFields.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object val = httpHeaderFields.opt(key);
                        if (val != null) {
                            httpHeaders.put(key, val.toString());
                        }
                    }
                }
                GetRequest getRequest = OkGo.get(url)
                        .headers(httpHeaders);

                Response response = getRequest.execute();
                if (response == null) {
                    isDownloading = false;
                    callbackError(-1, "response is empty");
                    return;
                }

                // Stored from every GET response, even one that then fails, so the next resume
                // compares against this ETag.
                setSharePrefs(E_TAG, response.headers().get("ETag"));

                boolean flag = response.isSuccessful();
                if (!flag || response.body() == null) {
                    isDownloading = false;
                    callbackError(response.code(), response.message());
                    return;
                }
                is = response.body().byteStream();

                // The size of this response's body only, which is why the part already on disk is
                // added back below.
                long totalLength = response.body().contentLength();
                // Only a 206 answer continues the file; any other sends it whole, from the start.
                if (response.code() != 206) {
                    downloadedLength = 0;
                }
                randomFile = new RandomAccessFile(zipFile, "rw");
                // Drops what lies past the offset, such as the tail of an earlier, longer download.
                randomFile.setLength(downloadedLength);
                randomFile.seek(downloadedLength);
                byte[] buff = new byte[1024 * 8];
                int length = 0;
                Progress progress = new Progress();
                progress.currentSize = downloadedLength;
                while ((length = is.read(buff)) != -1) {
                    randomFile.write(buff, 0, length);
                    // The fraction covers the whole file, e.g. 6 MB on disk of 8 MB total gives
                    // "0.75"; keep(true) leaves the callback open for more messages.
                    Progress.changeProgress(progress, length, totalLength + downloadedLength, updated -> {
                        String value = String.format(Locale.getDefault(),
                                "%.2f", 1f * updated.currentSize / updated.totalSize);
                        if (curCallback != null) {
                            curCallback.keep(true).success(1, value);
                        }
                    });
                }
                response.body().close();
                // Unpacking runs as a separate pool task; isDownloading stays true until it
                // finishes.
                cordova.getThreadPool().submit(new Runner(zipFile, wwwDir));

            } catch (IOException e) {
                e.printStackTrace();
                // Cleared before the page hears of the error, as in the branches above, so a retry is not refused.
                isDownloading = false;
                callbackError(-1, e.getMessage());
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(randomFile);
            }
        });
    }

    /**
     * Errors also keep the callback open, and are dropped when no caller is attached.
     */
    private void callbackError(int code, String msg) {
        if (curCallback != null) {
            curCallback.keep(true).error(code, msg);
        }
    }

    /**
     * Unpacks the downloaded zip into the target directory, then injects meta tags and reports the
     * outcome.
     */
    private class Runner implements Runnable {
        private final File file;
        private final String wwwDir;

        Runner(File file, String wwwDir) {
            this.file = file;
            this.wwwDir = wwwDir;
        }

        @Override
        public void run() {
            boolean flag = FileManager.unZip(file, new File(wwwDir));
            // Cleared whether or not unpacking worked, so a failed archive is not downloaded again
            // by resumeDownload.
            setSharePrefs(WWW_URL, "");
            setSharePrefs(WWW_DIR, "");
            setSharePrefs(E_TAG, "");
            file.delete();
            if (flag) {
                // A missing variables.json still counts as a finished update.
                injectMeta(activity, new OnInjectMetaCallback() {
                    @Override
                    public void onMetaFileNotFound() {
                        if (curCallback != null) {
                            curCallback.success(2, "热更新完成");
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (curCallback != null) {
                            curCallback.success(2, "热更新完成");
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        callbackError(-1, msg);
                    }
                });
            } else {
                callbackError(-1, file.getPath() + " 文件解压失败");
            }
            // Cleared last, after the result is sent, so a new download cannot start while the old
            // one is still being unpacked.
            isDownloading = false;
        }
    }

    /**
     * Static so it can run outside a download; on success the callback hears nothing further from
     * the page side, on failure it gets a message built from the exception.
     */
    public static void injectMeta(Activity activity, OnInjectMetaCallback callback) {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        //1、获取变量配置
        try {
            is = activity.getAssets().open("variables.json");
        } catch (IOException e) {
            if (callback != null) {
                callback.onMetaFileNotFound();
            }
            return;
        }
        try {
            isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while (null != (line = br.readLine())) {
                // Lines are joined without separators, which is enough for parsing JSON.
                sb.append(line);
            }
            //2、获取json对象
            JSONObject metaJson = new JSONObject(sb.toString());
            Map<String, String> metaMap = new HashMap<>();
            Iterator<String> it = metaJson.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = metaJson.optString(key);
                // Skips empty values and the text "null", which optString returns for a JSON null.
                if (!TextUtils.isEmpty(value) && !"null".equals(value)) {
                    metaMap.put(key, value);
                }
            }
            //3、使用jsoup解析Document
            File indexFile = new File(getWebDir(activity), "index.html");
            Document doc = Jsoup.parse(indexFile, "UTF-8");
            Element head = doc.head();
            //4、遍历variables，查询（没有的话添加）meta
            for (Map.Entry<String, String> entry : metaMap.entrySet()) {
                String name = entry.getKey();
                String content = entry.getValue();
                // Queried again for each variable, so only metas currently in head are matched;
                // the first with the same name wins.
                Elements metaElements = head.select("meta");
                boolean has = false;
                for (Element element : metaElements) {
                    String eName = element.attr("name");
                    // A meta of that name takes the new content.
                    if (name.equals(eName)) {
                        element.attr("content", content);
                        has = true;
                        break;
                    }
                }
                if (!has) {
                    // No matching meta in head, so a new one is added at its end.
                    head.appendElement("meta").attr("name", name).attr("content", content);
                }
            }
            //5、保存更改
            osw = new OutputStreamWriter(new FileOutputStream(indexFile), StandardCharsets.UTF_8);
            bw = new BufferedWriter(osw);
            bw.write(doc.toString());
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(StrUtils.transformThrowable(e));
            }
        } finally {
            IOUtils.closeQuietly(bw);
            IOUtils.closeQuietly(osw);
            IOUtils.closeQuietly(br);
            IOUtils.closeQuietly(isr);
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Each identifier stored in AppPrefs gets its own subfolder of the www directory; an empty
     * identifier uses the www directory itself.
     */
    public static String getWebDir(Activity activity) {
        String identifier = PrefsHelper.getPrefs(AppPrefs.class).getIdentifier();
        if (TextUtils.isEmpty(identifier)) {
            return FileManager.getWwwDir(activity);
        } else {
            return new File(FileManager.getWwwDir(activity),identifier).getAbsolutePath();
        }
    }

    private void initRegisterNetwork() {
        // The network callback API does not exist below Lollipop, so no automatic resume happens
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // onAvailable fires on every network that becomes available, including one already
        // connected at registration, so a stored download may restart as soon as the plugin
        // starts.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                resumeDownload();
            }
        };
        // An empty request matches any network.
        manager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
    }

    /**
     * Restarts the stored download only when a URL is saved and none is running; unreadable stored
     * options are logged and replaced by an empty object.
     */
    private void resumeDownload() {
        String url = getSharePrefs(WWW_URL);
        String optionStr = getSharePrefs(WWW_OPTIONS);
        JSONObject options = null;
        if (!TextUtils.isEmpty(optionStr)) {
            try {
                options = new JSONObject(optionStr);
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
        if (!TextUtils.isEmpty(url) && !isDownloading) {
            downloadWebContent(url,options == null ? new JSONObject() : options,getSharePrefs(WWW_DIR));
        }
    }

    /**
     * Missing keys read as an empty string, never null.
     */
    public String getSharePrefs(String key) {
        return PrefsHelper.getSharePrefs(HotUpdatePlugin.class.getSimpleName()).getString(key, "");
    }

    public void setSharePrefs(String key, String value) {
        PrefsHelper.getSharePrefs(HotUpdatePlugin.class.getSimpleName()).edit().putString(key, value).apply();
    }

    public interface OnInjectMetaCallback {
        void onSuccess();

        void onError(String msg);

        void onMetaFileNotFound();
    }
}
