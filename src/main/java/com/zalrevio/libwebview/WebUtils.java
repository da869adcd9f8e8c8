/*
 * Static helpers for a web view library: finding the local www directory, tinting icons and
 * progress bars, setting view backgrounds from a color or an image loaded by Glide, deleting and
 * creating directories, saving a remote image to the media store, and judging a video's
 * orientation from its metadata. The methods share no state, and each one gets its context, view
 * or path as an argument. Color strings go straight to Color.parseColor, so a malformed value
 * throws. saveImage waits until Glide has fetched the bitmap before it writes anything.
 */
package com.zalrevio.libwebview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

public class WebUtils {

    /**
     * The reflection path is tried first. If the static getProgramPath returns a value, "www" is
     * appended with exactly one slash, so "/data/prog" and "/data/prog/" both give
     * "/data/prog/www". Any exception, such as the class not being present, is swallowed and the
     * fallback below is used.
     */
    public static String getWwwDir(Context context) {
        String wwwPath = null;
        try {
            Method getProgramPathMethod = Class.forName("com.zalrevio.mobileplatform.workbench.util.MSuperAppUtil").getMethod("getProgramPath");
            Object path = getProgramPathMethod.invoke(null);
            if (path != null) {
                String pathStr = String.valueOf(path);
                wwwPath = pathStr + (pathStr.endsWith("/") ? "" : "/") + "www";
            }
        } catch (Exception e) {
        }
        // The fallback is the FileManager www directory itself, or a subdirectory of it named by
        // the stored identifier when one is set.
        if (TextUtils.isEmpty(wwwPath)) {
            AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
            if (TextUtils.isEmpty(prefs.getIdentifier())) {
                wwwPath = FileManager.getWwwDir(context);
            } else {
                wwwPath = new File(FileManager.getWwwDir(context), prefs.getIdentifier()).getAbsolutePath();
            }
        }
        // Never returns null, and yields an empty string when no source produced a path.
        return !TextUtils.isEmpty(wwwPath) ? wwwPath : "";
    }

    // 设置icon颜色
    static void tintColor(ImageView iconView, String colorStr) {
        Drawable drawable = iconView.getDrawable();
        // mutate() detaches this drawable's state, so the tint does not spread to other views
        // sharing the same resource. wrap() makes the tint work through DrawableCompat on older
        // APIs.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(colorStr)));
        iconView.setImageDrawable(drawable);
    }

    // 设置背景：颜色值或图片地址
    static void setBackground(View view, String background) {
        // A value starting with "#" is parsed as a color. Anything else goes to Glide as a load
        // source, and the background is only replaced later, when the bitmap arrives
        // asynchronously.
        if (background.startsWith("#")) {
            view.setBackgroundColor(Color.parseColor(background));
        } else {
            Glide.with(view.getContext()).asBitmap().load(background).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    view.setBackground(new BitmapDrawable(view.getContext().getResources(), resource));
                }

                // Nothing is done on clear, so the last background stays on the view.
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }
    }

    static void tintProgressColor(ProgressBar mProgressBar, String progressTint) {
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(progressTint));
        // A ClipDrawable with LEFT gravity and HORIZONTAL orientation shows a share of the color
        // from the left edge in proportion to its level, which ProgressBar sets from the current
        // progress.
        mProgressBar.setProgressDrawable(new ClipDrawable(colorDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL));
    }

    // 遍历删除文件夹
    static void deleteFile(File dir) {
        // Deletion is depth-first: children go before their directory, because File.delete fails
        // on a non-empty directory. Results of delete are ignored.
        if (dir == null || !dir.exists()) return;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteFile(file);
                }
            }
        }
        dir.delete();
    }

    // 创建文件夹
    static void createDirectory(File dir) {
        // A plain file already sitting on the path is deleted first, so that mkdirs can create the
        // directory in its place.
        if (dir.exists()) {
            if (dir.isDirectory()) return;//exist directory
            dir.delete();//is file
        }
        dir.mkdirs();
    }

    static boolean saveImage(Context context, String url) throws ExecutionException, InterruptedException {
        // Blocks until the bitmap is loaded. A failed load surfaces as an ExecutionException
        // rather than a false return.
        Bitmap bitmap = Glide.with(context).asBitmap().load(url).submit().get();
        if (bitmap == null) return false;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return false;
        // The ContentValues are empty, so no display name or MIME type is supplied with the new
        // entry.
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        if (imageUri == null) return false;
        try (final OutputStream stream = resolver.openOutputStream(imageUri)) {
            if (stream == null) return false;
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Below Android Q, the saved file's path is passed to MediaScannerConnection. For content
        // URIs, that path is first read from the DATA column.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            switch (imageUri.getScheme()) {
                case "file":
                    MediaScannerConnection.scanFile(context, new String[]{imageUri.getPath()}, null, null);
                    break;
                case "content":
                    final Cursor cursor = resolver.query(imageUri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            MediaScannerConnection.scanFile(context, new String[]{cursor.getString(0)}, null, null);
                        }
                        cursor.close();
                    }
                    break;
            }
        }
        return true;
    }

    @SneakyThrows
    public static boolean isLandscapeVideo(String path) {
        int width = 0;
        int height = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Map<String, String> headers = new HashMap<>();
            retriever.setDataSource(path, headers);
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            // A missing key leaves that side at 0, and a parse error is caught and logged.
            if (widthStr != null) {
                width = Integer.parseInt(widthStr);
            }
            if (heightStr != null) {
                height = Integer.parseInt(heightStr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            retriever.release();
            // API 29 及更高版本中额外调用 close() 方法关闭
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                retriever.close();
            }
        }
        Log.d("TAG", "isLandscapeVideo" + (width > height));
        // Ties count as landscape, so 1080 by 1080 returns true. A failed read leaves both sides
        // at 0 and returns true as well.
        return width >= height;
    }
}
