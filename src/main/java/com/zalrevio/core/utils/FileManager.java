package com.zalrevio.core.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import timber.log.Timber;

/**
 * App file locations and file helpers.
 */
public class FileManager {

    /**
     * 通过 FileProvider 获取文件 Uri, authority 为 "&lt;packageName&gt;.fileprovider"
     */
    public static Uri getUriForFile(Context context, File file) {
        // FileProvider throws when the file lies outside the paths configured for this authority,
        // so callers must pass files under those paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * 本地 web 目录 (files/www), 不存在时创建
     */
    public static String getWwwDir(Context context) {
        // Returned as an absolute path string, unlike getTempDir, which returns the File itself.
        File dir = new File(context.getFilesDir(), "www");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 临时目录 (cache/temp), 不存在时创建
     */
    public static File getTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * file:// 地址转为文件路径, 其它路径原样返回, 空值保持为空
     */
    public static String getAbsolutePath(String path) {
        // Input that StrUtils.isEmpty rejects is returned exactly as given.
        if (StrUtils.isEmpty(path)) {
            return path;
        }
        if (path.startsWith("file://")) {
            String filePath = Uri.parse(path).getPath();
            return filePath == null ? "" : filePath;
        }
        return path;
    }

    /**
     * 拷贝文件或文件夹 (递归), 已存在的目标文件被覆盖
     *
     * @return true if everything was copied
     */
    public static boolean copy(File src, File dst) {
        // Directories recurse child by child. A failed child clears result, but the loop goes on,
        // so as much as possible is copied before false is returned.
        if (src.isDirectory()) {
            if (!dst.exists() && !dst.mkdirs()) {
                return false;
            }
            boolean result = true;
            // listFiles gives null when the folder can't be listed; the loop is then skipped and
            // the created target counts as copied.
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    result &= copy(child, new File(dst, child.getName()));
                }
            }
            return result;
        }
        // Missing parent folders of the target file are created first, since FileOutputStream
        // can't create them.
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            writeStream(in, out);
            return true;
        } catch (IOException e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * 解压 zip 到目录; 条目路径跳出目录时停止并返回 false
     */
    public static boolean unZip(File zip, File dir) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            String canonicalDir = dir.getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(dir, entry.getName());
                String canonicalPath = file.getCanonicalPath();
                if (!canonicalPath.equals(canonicalDir) && !canonicalPath.startsWith(canonicalDir + File.separator)) {
                    Timber.w("illegal zip entry: %s", entry.getName());
                    // Entries written before this one stay on disk; nothing is rolled back.
                    return false;
                }
                if (entry.isDirectory()) {
                    if (!file.exists() && !file.mkdirs()) {
                        return false;
                    }
                } else {
                    // Zip files need not contain directory entries, so each file entry creates its
                    // own missing parent folders.
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        return false;
                    }
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new FileOutputStream(file)) {
                        writeStream(in, out);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Timber.e(e);
            return false;
        }
    }

    private static void writeStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; the callers' try-with-resources closes both
        // streams.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
