/*
 * Exposes file-system operations to a Cordova web layer: existence and type checks, directory
 * creation, creating, reading and appending files, deletion, copy or move, size and MD5 queries,
 * directory listing, and building or extracting zip and 7z archives. onExecute hands each request
 * to the Cordova thread pool, where a switch on the action name calls one static handler with the
 * JSON argument array and the callback. Each handler resolves its paths through
 * FileManager.getAbsolutePath, validates them, and reports through paramsError, defError or
 * success. Archive creation writes into a per-thread cache file first and only then copies it to
 * the target. Recursive helpers walk directory trees for zipping, copying, deleting and sizing.
 */
package com.zalrevio.plugin;

import android.util.Base64;
import android.util.Log;

import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.StrUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManagerPlugin extends BaseCordovaPlugin {

    /**
     * Returns true at once, before the work runs, so every result reaches the web side only
     * through the callback, sent from a pool thread. Long archive or copy jobs therefore never
     * block the calling thread.
     */
    @Override
    protected boolean onExecute(String action, JSONArray data, CallbackWrapper callback) throws JSONException {

        cordova.getThreadPool().submit(() -> {
            switch (action) {
                case "exists":
                    exist(data, callback);
                    break;
                case "type":
                    type(data, callback);
                    break;
                case "mkdirs":
                    mkdirs(data, callback);
                    break;
                case "zipFile":
                    zip(data, callback);
                    break;
                case "unZipFile":
                    unzip(data, callback);
                    break;
                case "createFile":
                    createFile(data, callback);
                    break;
                case "deleteFile":
                    deleteFile(data, callback);
                    break;
                case "copyFile":
                    copyFile(data, callback);
                    break;
                case "getLength":
                    getLength(data, callback);
                    break;
                case "md5":
                    getMD5(data, callback);
                    break;
                case "readFile":
                    readFile(data, callback);
                    break;
                case "appendContent":
                    appendContent(data, callback);
                    break;
                case "lzmaFile":
                    sevenZ(data, callback);
                    break;
                case "unLzmaFile":
                    unSevenZ(data, callback);
                    break;
                case "contentsOfDirectory":
                    contentsOfDirectory(data, callback);
                    break;
                default:
                    break;
            }
        });

        return true;
    }

    /**
     * 校验文件|文件夹是否存在
     *
     * @param data     [path]
     */
    private static void exist(JSONArray data, final CallbackWrapper callback) {
        // optString gives an empty string when index 0 is missing, and the emptiness check runs on
        // the resolved path rather than on the raw argument.
        String path = data.optString(0);
        path = FileManager.getAbsolutePath(path);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("路径不能为空");
            return;
        }
        File file = new File(path);
        // Reports true for files and directories alike, since File.exists makes no distinction
        // between them.
        callback.success(file.exists());
    }

    /**
     * 判断路径类型
     *
     * @param data     [path]
     */
    private static void type(JSONArray data, final CallbackWrapper callback) {
        String path = data.optString(0);
        path = FileManager.getAbsolutePath(path);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("路径不能为空");
            return;
        }
        File file = new File(path);
        // Codes are 0 for a directory and 1 for anything else that exists. A missing path is an
        // error rather than a third code.
        if (file.exists()) {
            if (file.isDirectory()) {
                callback.success(0);
            } else {
                callback.success(1);
            }
        } else {
            callback.defError("文件不存在");
        }
    }

    /**
     * 创建目录
     *
     * @param data     [path]
     */
    private static void mkdirs(JSONArray data, final CallbackWrapper callback) {
        String path = data.optString(0);
        path = FileManager.getAbsolutePath(path);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("路径不能为空");
            return;
        }
        File file = new File(path);
        // An existing path that is not a regular file counts as success, so repeating the call is
        // harmless. Only an existing regular file blocks it.
        if (file.exists()) {
            if (file.isFile()) {
                callback.defError("创建失败，path为已存在的文件");
            } else {
                callback.success();
            }
        } else {
            // mkdirs also creates missing parent levels, and returns false if the directory could
            // not be made.
            if (file.mkdirs()) {
                callback.success();
            } else {
                callback.defError("创建失败");
            }
        }
    }

    /**
     * zip文件压缩
     *
     * @param data     [targetPath, [file1, file2, ...]]
     */
    private static void zip(JSONArray data, final CallbackWrapper callback) {
        String targetPath = data.optString(0);
        targetPath = FileManager.getAbsolutePath(targetPath);
        if (StrUtils.isEmpty(targetPath)) {
            callback.paramsError("目标路径不能为空");
            return;
        }
        // optJSONArray gives null when index 1 is missing or is not an array, so both cases land
        // in the same error.
        JSONArray paths = data.optJSONArray(1);
        if (paths == null || paths.length() == 0) {
            callback.paramsError("待压缩文件列表不能为空");
            return;
        }
        File targetFile = new File(targetPath);
        // 判断目标文件父目录是否存在
        if (!targetFile.getParentFile().exists()) {
            if (!targetFile.getParentFile().mkdirs()) {
                callback.defError("目标路径父目录创建失败");
                return;
            }
        }
        // 校验待压缩文件状态
        List<File> files = new ArrayList<>();
        // Every source is checked before any archive data is written, so one missing path aborts
        // the request with no temp file created.
        for (int i = 0; i < paths.length(); i++) {
            String filepath = paths.optString(i);
            filepath = FileManager.getAbsolutePath(filepath);
            File file = new File(filepath);
            if (StrUtils.isEmpty(filepath) || !file.exists()) {
                callback.defError(String.format("%s不存在", filepath));
                return;
            }
            files.add(file);
        }
        // 将文件写入缓存目录
        File tempFile = getTempFile(targetFile);
        // The archive is built in a cache file named from the thread id and the target name. For
        // example, thread 42 and target a.zip give temp.42.a.zip. Try-with-resources closes the
        // stream, which finishes the zip, before the copy below reads the file.
        try (ZipArchiveOutputStream zaos = new ZipArchiveOutputStream(new FileOutputStream(tempFile));) {
            for (File file : files) {
                addFileToZip(file, "", zaos);
            }
        } catch (Exception e) {
            // On a failed build the partial temp file is removed and the target is left untouched.
            tempFile.delete();
            e.printStackTrace();
            callback.defError(Log.getStackTraceString(e));
            return;
        }
        // 拷贝临时文件到目标路径
        try {
            // copyFile(File, File) truncates and overwrites any existing target. The temp file is
            // deleted in finally whether the copy succeeds, fails or throws.
            if (copyFile(tempFile, targetFile)) {
                callback.success();
            } else {
                callback.defError("临时文件->为目标文件异常");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(Log.getStackTraceString(e));
        } finally {
            // 删除临时文件
            tempFile.delete();
        }
    }

    /**
     * 将待压缩文件写入压缩流
     */
    private static void addFileToZip(File file, String parentPath, ArchiveOutputStream out) throws IOException {
        // Entry names start with the separator because the top-level call passes an empty parent.
        // File a.txt becomes /a.txt, and directory docs holding b.txt becomes /docs/ followed by
        // /docs/b.txt.
        String entryPath = parentPath + File.separator + file.getName();
        if (file.isFile()) {
            ArchiveEntry zipEntry = out.createArchiveEntry(file, entryPath);
            out.putArchiveEntry(zipEntry);
            try (FileInputStream fis = new FileInputStream(file);) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            out.closeArchiveEntry();
        } else if (file.isDirectory()) {
            // A directory gets its own entry, with a trailing separator, before its children, so
            // empty directories survive in the archive. Paths that are neither file nor directory
            // are skipped.
            ArchiveEntry zipEntry = out.createArchiveEntry(file, entryPath + File.separator);
            out.putArchiveEntry(zipEntry);
            out.closeArchiveEntry();
            // listFiles returns null when the directory cannot be read. That leaves the directory
            // entry without children rather than failing the archive.
            File[] files = file.listFiles();
            if (null != files) {
                for (File f : files) {
                    addFileToZip(f, entryPath, out);
                }
            }
        }
    }

    /**
     * zip文件解压
     *
     * @param data     [srcPath, targetPath, option]
     */
    private static void unzip(JSONArray data, final CallbackWrapper callback) {
        String srcPath = data.optString(0);
        srcPath = FileManager.getAbsolutePath(srcPath);
        if (StrUtils.isEmpty(srcPath)) {
            callback.paramsError("源路径不能为空");
            return;
        }
        File srcFile = new File(srcPath);
        // A directory or a missing path is rejected. Only an existing regular file is opened as a
        // zip.
        if (!srcFile.exists() || !srcFile.isFile()) {
            callback.paramsError("源路径不存在");
            return;
        }
        String targetPath = data.optString(1);
        targetPath = FileManager.getAbsolutePath(targetPath);
        if (StrUtils.isEmpty(targetPath)) {
            callback.paramsError("目标路径不能为空");
            return;
        }

        // The option object is optional. With nothing at index 2, returnFileList defaults to
        // false.
        JSONObject option = data.optJSONObject(2);
        if (option == null) {
            option = new JSONObject();
        }
        boolean returnFileList = option.optBoolean("returnFileList", false);

        try (ZipFile zipFile = new ZipFile(srcFile);) {
            // Progress is streamed with codes. It sends 1 with start once the archive opens, then
            // 2 with a rounded percentage after each entry, then 3 with either the entry-name list
            // or finish. keep(true) is passed for every message but the last, which uses
            // keep(false).
            callback.keep(true).success(1, "start");
            // Collections.list copies the entry enumeration into a list, so its size is known for
            // the percentage.
            List<ZipArchiveEntry> entries = Collections.list(zipFile.getEntries());
            JSONArray fileArray = new JSONArray();
            // Canonicalizing the target once gives the prefix that each resolved entry path is
            // compared against.
            String canonicalTarget = new File(targetPath).getCanonicalPath();
            for (int index = 0, s = entries.size(); index < s; ) {
                ZipArchiveEntry entry = entries.get(index);
                File file = new File(targetPath, entry.getName());
                // 防止条目路径跳出目标目录
                String canonicalPath = file.getCanonicalPath();
                // The separator suffix stops a sibling such as /data/out2 from passing as inside
                // /data/out. The equals case lets an entry that resolves to the target itself
                // through. An entry like ../x fails and ends the whole extraction, and entries
                // already written stay on disk.
                if (!canonicalPath.equals(canonicalTarget) && !canonicalPath.startsWith(canonicalTarget + File.separator)) {
                    callback.defError(String.format("%s路径非法", entry.getName()));
                    return;
                }
                if (entry.isDirectory()) {
                    // An existing directory is reused; creation is attempted only if the path is
                    // missing.
                    if (!file.exists() && !file.mkdirs()) {
                        callback.defError(String.format("%s目录创建失败", file));
                        return;
                    }
                } else {
                    if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                        callback.defError(String.format("%s父目录创建失败", file));
                        return;
                    }
                    // FileOutputStream replaces any existing file of the same name with the
                    // entry's bytes.
                    try (InputStream inputStream = zipFile.getInputStream(entry);
                         FileOutputStream outputStream = new FileOutputStream(file);) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                    }
                }
                // The index advances at the end of the body, so the percentage counts completed
                // entries. With 3 entries it reports 33, 67, then 100.
                index++;
                float percent = index * 100f / s;
                callback.keep(true).success(2, Math.round(percent));

                // Names are collected in archive order, as stored in the zip, not as resolved
                // paths.
                fileArray.put(entry.getName());
            }

            if (returnFileList) {
                callback.keep(false).success(3, fileArray);
            } else {
                callback.keep(false).success(3, "finish");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(Log.getStackTraceString(e));
        }
    }

    /**
     * 创建文件
     *
     * @param data     [path, data]
     */
    private static void createFile(JSONArray data, final CallbackWrapper callback) {
        String path = data.optString(0);
        path = FileManager.getAbsolutePath(path);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("路径不能为空");
            return;
        }
        // A trailing slash on the resolved path marks a directory path, which is refused here.
        if (path.endsWith("/")) {
            callback.paramsError("非文件类型");
            return;
        }
        // Missing content defaults to an empty string, so the file is created with zero bytes.
        String content = data.optString(1, "");
        if (StrUtils.isEmpty(content)) {
            content = "";
        }
        File file = new File(path);
        // An existing file is never overwritten; appendContent is the path for adding to one.
        if (file.exists()) {
            callback.paramsError("文件已存在");
            return;
        }
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                callback.defError("文件父目录创建失败");
                return;
            }
        }
        try (FileOutputStream fos = new FileOutputStream(file);) {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fos.write(content.getBytes());
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(Log.getStackTraceString(e));
        }
    }

    /**
     * 删除文件
     *
     * @param data     [path]
     */
    private static void deleteFile(JSONArray data, final CallbackWrapper callback) {
        String path = data.optString(0);
        path = FileManager.getAbsolutePath(path);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("路径不能为空");
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            callback.paramsError("文件不存在");
            return;
        }
        // Directories are removed together with their whole contents through the recursive helper.
        if (deleteFile(file)) {
            callback.success();
        } else {
            callback.defError("删除失败");
        }
    }

    /**
     * 删除文件
     */
    private static boolean deleteFile(File file) {
        // Children go first because File.delete fails on a non-empty directory. Their results are
        // ignored, so an undeletable child shows up only as the final delete of its parent
        // returning false.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        }
        return file.delete();
    }

    /**
     * 拷贝文件
     *
     * @param data     [srcPath, targetPath, isMove]
     */
    private static void copyFile(JSONArray data, final CallbackWrapper callback) {
        String srcPath = data.optString(0);
        srcPath = FileManager.getAbsolutePath(srcPath);
        if (StrUtils.isEmpty(srcPath)) {
            callback.paramsError("源路径不能为空");
            return;
        }
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            callback.paramsError("源路径不存在");
            return;
        }
        String targetPath = data.optString(1);
        targetPath = FileManager.getAbsolutePath(targetPath);
        if (StrUtils.isEmpty(targetPath)) {
            callback.paramsError("目标路径不能为空");
            return;
        }
        File targetFile = new File(targetPath);
        // The target's parent is created before the copy. For a directory source, the target
        // directory itself is made inside copyFile(File, File).
        if (!targetFile.getParentFile().exists()) {
            if (!targetFile.getParentFile().mkdirs()) {
                callback.defError("目标路径父目录创建失败");
                return;
            }
        }
        // isMove defaults to false, so the call is a plain copy unless index 2 is true.
        boolean isMove = data.optBoolean(2, false);
        try {
            // The source is removed only after the copy reports true. A copy that returns false or
            // throws leaves the source in place. A file copied onto itself stays as it is.
            if (srcFile.getCanonicalFile().equals(targetFile.getCanonicalFile())) {
                callback.success();
            } else if (copyFile(srcFile, targetFile)) {
                if (isMove) {
                    // Removal is recursive for directories, and success is reported whatever this
                    // delete returns.
                    deleteFile(srcFile);
                }
                callback.success();
            } else {
                callback.defError("文件复制失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(Log.getStackTraceString(e));
        }
    }

    /**
     * 拷贝文件
     */
    private static boolean copyFile(File srcFile, File targetFile) throws Exception {
        // For a directory, the target is created if missing and each child is copied under the
        // same name, recursing into subdirectories. Child results are not checked, so true here
        // means the top-level target directory existed or was made.
        if (srcFile.isDirectory()) {
            if (!targetFile.exists() && !targetFile.mkdirs()) {
                return false;
            }
            for (File f : srcFile.listFiles()) {
                File newFile = new File(targetFile, f.getName());
                copyFile(f, newFile);
            }
        } else if (srcFile.isFile()) {
            // For a file, the target's parent is created on demand and the content is sent through
            // a single channel transfer. FileOutputStream truncates an existing target first.
            if (!targetFile.getParentFile().exists() && !targetFile.getParentFile().mkdirs()) {
                return false;
            }
            try (FileChannel srcChannel = new FileInputStream(srcFile).getChannel();
                 FileChannel targetChannel = new FileOutputStream(targetFile).getChannel()) {
                srcChannel.transferTo(0, srcChannel.size(), targetChannel);
            }
        }
        // A path that is neither file nor directory also yields true, with nothing copied.
        return true;
    }

    /**
     * 获取文件长度
     *
     * @param data     [path]
     */
    private static void getLength(JSONArray data, final CallbackWrapper callback) {
        String path = data.optString(0);
        path = FileManager.getAbsolutePath(path);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("路径不能为空");
            return;
        }
        File file = new File(path);
        // Directories are rejected; only regular files report a length.
        if (!file.exists() || !file.isFile()) {
            callback.paramsError("路径不存在");
            return;
        }
        // The byte count is sent as a string, not a JSON number. For example, a 1 MiB file gives
        // 1048576.
        callback.success(String.valueOf(file.length()));
    }

    /**
     * 获取文件MD5码（Base64字符串）
     *
     * @param data     [path]
     */
    private static void getMD5(JSONArray data, final CallbackWrapper callback) {
        String path = data.optString(0);
        path = FileManager.getAbsolutePath(path);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("路径不能为空");
            return;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            callback.paramsError("路径不存在");
            return;
        }
        try (FileInputStream fis = new FileInputStream(file);) {
            // The file is streamed through the digest in 8 KiB blocks, so large files are hashed
            // without loading them whole.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            byte[] md5Bytes = md.digest();
            // The 16-byte digest is Base64-encoded rather than hex, giving 24 characters that end
            // in two padding signs. NO_WRAP keeps line breaks out of the result.
            String md5 = Base64.encodeToString(md5Bytes, Base64.NO_WRAP);
            callback.success(md5);
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(Log.getStackTraceString(e));
        }
    }

    /**
     * 读取文件内容
     *
     * @param data     [path]
     */
    private static void readFile(JSONArray data, final CallbackWrapper callback) {
        String path = data.optString(0);
        path = FileManager.getAbsolutePath(path);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("路径不能为空");
            return;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            callback.paramsError("路径不存在");
            return;
        }
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            // The whole file is held in memory and decoded with the platform default charset. Only
            // IOException is caught here.
            String content = bos.toString();
            callback.success(content);
        } catch (IOException e) {
            callback.defError(Log.getStackTraceString(e));
        }
    }

    /**
     * 追加文本内容
     *
     * @param data     [path, data]
     */
    private static void appendContent(JSONArray data, final CallbackWrapper callback) {
        String path = data.optString(0);
        path = FileManager.getAbsolutePath(path);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("路径不能为空");
            return;
        }
        // Unlike createFile, empty content is an error here.
        String content = data.optString(1);
        if (StrUtils.isEmpty(content)) {
            callback.paramsError("内容不能为空");
            return;
        }
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                callback.defError("文件父目录创建失败");
                return;
            }
        }
        // Append mode creates the file if it is missing and otherwise writes after its existing
        // bytes.
        try (FileOutputStream fos = new FileOutputStream(file, true);) {
            fos.write(content.getBytes());
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(Log.getStackTraceString(e));
        }
    }

    /**
     * 7Z压缩
     *
     * @param data     [targetPath, [file1, file2, ...]]
     */
    private static void sevenZ(JSONArray data, final CallbackWrapper callback) {
        // Follows the same flow as zip, but with a 7z archive. It validates every source, builds
        // into the per-thread cache file, copies that to the target and deletes the temp file.
        String targetPath = data.optString(0);
        targetPath = FileManager.getAbsolutePath(targetPath);
        if (StrUtils.isEmpty(targetPath)) {
            callback.paramsError("源路径不能为空");
            return;
        }
        JSONArray paths = data.optJSONArray(1);
        if (paths == null || paths.length() == 0) {
            callback.paramsError("待压缩文件列表不能为空");
            return;
        }
        File targetFile = new File(targetPath);
        if (!targetFile.getParentFile().exists()) {
            if (!targetFile.getParentFile().mkdirs()) {
                callback.defError("目标路径父目录创建失败");
                return;
            }
        }
        List<File> files = new ArrayList<>();
        for (int i = 0; i < paths.length(); i++) {
            String filepath = paths.optString(i);
            filepath = FileManager.getAbsolutePath(filepath);
            File file = new File(filepath);
            if (StrUtils.isEmpty(filepath) || !file.exists()) {
                callback.defError(String.format("%s不存在", filepath));
                return;
            }
            files.add(file);
        }
        // 将文件写入缓存目录
        File tempFile = getTempFile(targetFile);
        // Closing SevenZOutputFile writes the archive header, so this try block must end before
        // the temp file is copied.
        try (SevenZOutputFile szo = new SevenZOutputFile(tempFile);) {
            for (File file : files) {
                addFileToSevenZ(file, "", szo);
            }
        } catch (Exception e) {
            tempFile.delete();
            e.printStackTrace();
            callback.defError(Log.getStackTraceString(e));
            return;
        }
        // 拷贝临时文件到目标路径
        try {
            if (copyFile(tempFile, targetFile)) {
                callback.success();
            } else {
                callback.defError("临时文件->为目标文件异常");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(Log.getStackTraceString(e));
        } finally {
            // 删除临时文件
            tempFile.delete();
        }
    }

    /**
     * Builds the same entry names as addFileToZip: a leading separator, a trailing separator on
     * directories, and directories before their children. It takes SevenZOutputFile directly
     * rather than ArchiveOutputStream.
     */
    private static void addFileToSevenZ(File file, String parentPath, SevenZOutputFile out) throws IOException {
        String entryPath = parentPath + File.separator + file.getName();
        if (file.isFile()) {
            SevenZArchiveEntry entry = out.createArchiveEntry(file, entryPath);
            out.putArchiveEntry(entry);
            try (FileInputStream fis = new FileInputStream(file);) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            out.closeArchiveEntry();
        } else if (file.isDirectory()) {
            SevenZArchiveEntry entry = out.createArchiveEntry(file, entryPath + File.separator);
            out.putArchiveEntry(entry);
            out.closeArchiveEntry();
            File[] files = file.listFiles();
            if (null != files) {
                for (File f : files) {
                    addFileToSevenZ(f, entryPath, out);
                }
            }
        }
    }

    /**
     * 7Z解压
     *
     * @param data     [srcPath, targetPath, option]
     */
    private static void unSevenZ(JSONArray data, final CallbackWrapper callback) {
        String srcPath = data.optString(0);
        srcPath = FileManager.getAbsolutePath(srcPath);
        if (StrUtils.isEmpty(srcPath)) {
            callback.paramsError("源路径不能为空");
            return;
        }
        File srcFile = new File(srcPath);
        if (!srcFile.exists() || !srcFile.isFile()) {
            callback.paramsError("源路径不存在");
            return;
        }
        String targetPath = data.optString(1);
        targetPath = FileManager.getAbsolutePath(targetPath);
        if (StrUtils.isEmpty(targetPath)) {
            callback.paramsError("目标路径不能为空");
            return;
        }

        JSONObject option = data.optJSONObject(2);
        if (option == null) {
            option = new JSONObject();
        }
        boolean returnFileList = option.optBoolean("returnFileList", false);
        // Unlike unzip, no progress messages are sent. The callback gets a single success,
        // carrying the entry-name list when returnFileList is true.
        try (SevenZFile szf = new SevenZFile(srcFile);) {
            Iterable<SevenZArchiveEntry> entries = szf.getEntries();
            JSONArray fileArray = new JSONArray();
            String canonicalTarget = new File(targetPath).getCanonicalPath();
            for (SevenZArchiveEntry entry : entries) {
                File file = new File(targetPath, entry.getName());
                // 防止条目路径跳出目标目录
                String canonicalPath = file.getCanonicalPath();
                // Uses the same containment check as unzip: a canonical path must equal the target
                // or sit below the target plus a separator.
                if (!canonicalPath.equals(canonicalTarget) && !canonicalPath.startsWith(canonicalTarget + File.separator)) {
                    callback.defError(String.format("%s路径非法", entry.getName()));
                    return;
                }
                if (entry.isDirectory()) {
                    if (!file.exists() && !file.mkdirs()) {
                        callback.defError(String.format("%s目录创建失败", file));
                        return;
                    }
                } else {
                    if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                        callback.defError(String.format("%s父目录创建失败", file));
                        return;
                    }
                    // getInputStream(entry) yields that entry's content, and any existing file at
                    // the path is replaced.
                    try (InputStream inputStream = szf.getInputStream(entry);
                         FileOutputStream outputStream = new FileOutputStream(file);) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                    }
                }
                fileArray.put(entry.getName());
            }
            if (returnFileList) {
                callback.success(fileArray);
            } else {
                callback.success();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(Log.getStackTraceString(e));
        }
    }

    /**
     * 获取文件夹子项
     *
     * @param data     [path]
     */
    private static void contentsOfDirectory(JSONArray data, final CallbackWrapper callback) {
        String path = data.optString(0);
        path = FileManager.getAbsolutePath(path);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("路径不能为空");
            return;
        }
        File file = new File(path);
        // Only an existing directory is listed; a file path gets the same error as a missing one.
        if (!file.exists() || !file.isDirectory()) {
            callback.paramsError("文件夹不存在");
            return;
        }
        JSONArray array = new JSONArray();
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                JSONObject pathInfo;
                try {
                    pathInfo = new JSONObject();
                    pathInfo.put("path", f.getAbsolutePath());
                    pathInfo.put("name", f.getName());
                    pathInfo.put("isFile", f.isFile());
                    pathInfo.put("isHidden", f.isHidden());
                    pathInfo.put("isDirectory", f.isDirectory());
                    pathInfo.put("lastModified", f.lastModified());
                    // For a directory, length is the recursive sum of all files below it, so
                    // listing a large tree walks it fully.
                    pathInfo.put("length", getFileOrDirectorySize(f));
                    array.put(pathInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        callback.success(array);
    }

    /**
     * 获取文件或文件夹长度
     */
    private static long getFileOrDirectorySize(File file) {
        long res = 0;
        // Missing paths count as 0, and directories add nothing of their own beyond the files
        // below them. A folder holding files of 10 and 20 bytes plus an empty subfolder gives 30.
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        res += getFileOrDirectorySize(f);
                    }
                }
            } else {
                res = file.length();
            }
        }
        return res;
    }

    /**
     * 获取缓存文件
     */
    private static File getTempFile(File targetFile) {
        // The temp name holds the running thread's id, so archives built at once on the thread
        // pool never share a cache file, whatever their target names.
        return new File(APPContext.get().getCacheDir(), String.format("temp.%s.%s", Thread.currentThread().getId(), targetFile.getName()));
    }

}
