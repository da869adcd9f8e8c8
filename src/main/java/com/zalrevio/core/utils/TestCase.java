/*
 * Copies the bundled www asset tree into the app's www directory and returns a file URI for
 * testCase/index.html inside it. copyAssetFolder walks the asset tree recursively, using
 * isDirectory to decide between descending and copying a file.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TestCase {
    /**
     * 拷贝assets中www下的文件到www目录，返回地址用于打开测试用例
     */
    public static String copyAssets(Context context) {
        String wwwDir = FileManager.getWwwDir(context);
        File dir = new File(wwwDir);
        try {
            copyAssetFolder(context, "www", dir);
        } catch (IOException e) {
        }
        // The URI is returned even when copying failed, since the IOException is ignored.
        return Uri.fromFile(new File(dir, "testCase/index.html")).toString();
    }

    private static void copyAssetFolder(Context context, String path, File dir) throws IOException {
        String[] list = context.getAssets().list(path);
        if (list != null) {
            for (String child : list) {
                File nf = new File(dir, child);
                if (isDirectory(context, path + "/" + child)) {
                    nf.mkdirs();
                    copyAssetFolder(context, path + "/" + child, nf);
                } else {
                    copyAssetFile(context, path + "/" + child, nf);
                }
            }
        }
    }

    private static boolean isDirectory(Context context, String path) {
        boolean isDir = false;
        try {
            String[] list = context.getAssets().list(path);
            // An asset path counts as a directory only when listing it gives at least one entry,
            // so an empty folder is handled as a file.
            if (list != null && list.length > 0) {
                isDir = true;
            }
        } catch (IOException e) {
        }
        return isDir;
    }

    private static void copyAssetFile(Context context, String path, File file) throws IOException {
        try (InputStream input = context.getAssets().open(path);
             OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1 KB chunks; an IOException here is ignored, so the walk moves on to the
            // next asset.
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
        } catch (IOException e) {
        }
    }
}
