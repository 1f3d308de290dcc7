/*
 * Creates, caches and loads JPEG thumbnails for video files on external storage. The cache file
 * for a video mirrors its path under cacheDir with ".jpg" appended, and cacheDir is built once
 * from FileBrowser.storagePath and the package name. saveThumbnail first asks MediaStore for a
 * mini thumbnail matching the path, falls back to ThumbnailUtils on API 8 and later, shrinks the
 * result to at most thumbnailSize pixels and writes it as JPEG; loadThumbnail decodes that file
 * back. init sets thumbnailSize from screen density; callers pass a StringBuilder that these
 * methods clear and reuse as scratch space.
 */
package com.evririx.carbuncle;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ThumbnailHelper {
    /**
     * Upper bound in pixels for the longer thumbnail edge. It is 128 until init replaces it with a
     * density-based value.
     */
    private static int thumbnailSize = 128;
    /**
     * Stays null until ensureCacheDir fills it, and clearCache deletes the folder but keeps this
     * value.
     */
    public static String cacheDir;

    /**
     * Multiplying in long avoids int overflow. For example, 1,000,000 blocks of 4096 bytes gives
     * 4,096,000,000 bytes, which is the capacity of the filesystem holding storagePath rather than
     * its free space.
     */
    public static long getTotalStorageSize() {
        String storageDir = FileBrowser.storagePath;
        StatFs stat = new StatFs(storageDir);
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static Bitmap getVideoThumbnail(ContentResolver cr, StringBuilder buffer, long id) {
        return MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
    }

    /**
     * Returns null when storage is not mounted or no cached file exists. BitmapFactory.decodeFile
     * also yields null for a file it cannot decode.
     */
    public static Bitmap loadThumbnail(Context context, StringBuilder buffer, String filePath) {
        Bitmap ret = null;
        String cachePath = getCachePath(context, buffer, filePath);
        if (cachePath != null) {
            File file = new File(cachePath);
            if (file.exists()) {
                ret = BitmapFactory.decodeFile(cachePath);
            }
        }
        return ret;
    }

    /**
     * Scales the given Bitmap.
     *
     * Will keep the Bitmap's aspect ratio and won't scale it up, only down.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap) {
        // A null source passes straight through, so saveThumbnail needs to check only the scaled
        // result.
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Images that already fit are returned as the same object, unscaled, because the method
        // never enlarges.
        if (w <= thumbnailSize && h <= thumbnailSize) return bitmap;

        // Each ratio tells how many times an axis exceeds the limit, and the larger one drives the
        // scale. With a 1280x720 frame and a limit of 128, scaleW is 10 and scaleH is 5.625, so
        // the scale is 0.1 and the result is 128x72.
        float scaleW = (float)w / (float)thumbnailSize;
        float scaleH = (float)h / (float)thumbnailSize;

        Bitmap ret = null;
        if (scaleW > scaleH) {
            float scale = 1.0f / scaleW;
            w = (int)(w * scale);
            h = (int)(h * scale);
            // On API 8 and later ThumbnailUtils is used, which may recycle the source. Older
            // releases build a new bitmap through a scaling Matrix.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                ret = extractThumbnail(bitmap, w, h);
            } else {
                Matrix m = new Matrix();
                m.postScale(scale, scale);
                ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        } else {
            // This branch handles portrait and square sources. A 720x1280 frame becomes 72x128,
            // and a 512x512 frame becomes 128x128.
            float scale = 1.0f / scaleH;
            w = (int)(w * scale);
            h = (int)(h * scale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                ret = extractThumbnail(bitmap, w, h);
            } else {
                Matrix m = new Matrix();
                m.postScale(scale, scale);
                ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        }
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static Bitmap extractThumbnail(Bitmap source, int width, int height) {
        // The target size already keeps the source aspect ratio, so the center crop that
        // ThumbnailUtils performs removes at most a rounding pixel.
        return ThumbnailUtils.extractThumbnail(source, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static Bitmap createVideoThumbnail(String filePath) {
        // Decodes a frame from the file itself, and returns null when no frame can be read.
        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    public static void init(Context context) {
        // Get the pixel density
        float density = context.getResources().getDisplayMetrics().density;

        // Convert 128 dp to pixels, capped at 384
        thumbnailSize = (int)(density * 128.0f + 0.5f);
        // The + 0.5f rounds to the nearest pixel. A density of 2.0 gives 256, while 4.0 gives 512,
        // which is capped to 384.
        if (thumbnailSize > 384) {
            thumbnailSize = 384;
        }
    }

    /**
     * Runs only while cacheDir is null, so later changes to FileBrowser.storagePath do not move
     * the cache. The caller's buffer is overwritten in the process.
     */
    private static void ensureCacheDir(Context context, StringBuilder buffer) {
        if (cacheDir == null) {
            buffer.delete(0, buffer.length());
            buffer.append(FileBrowser.storagePath);
            buffer.append("/Android/data/");
            buffer.append(context.getPackageName());
            buffer.append("/files/.thumbnails");
            cacheDir = buffer.toString();
        }
    }

    private static void deleteRecursively(File dir) {
        if (dir.exists()) {
            if (dir.isFile()) {
                dir.delete();
            }
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                // Children are removed before their parent because File.delete cannot remove a
                // non-empty directory.
                for (int i = 0; i < files.length; ++i) {
                    deleteRecursively(files[i]);
                }
                dir.delete();
            }
        }
    }

    /**
     * Does nothing unless external storage is mounted. It removes the thumbnail folder itself, and
     * saveThumbnail recreates it with mkdirs when needed.
     */
    public static void clearCache(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            StringBuilder buffer = new StringBuilder();
            ensureCacheDir(context, buffer);
            File file = new File(cacheDir);
            if (file.exists())
                deleteRecursively(file);
        }
    }

    /**
     * Returns true only when a new JPEG was written. It returns false if storage is unmounted, the
     * cache file already exists, no source image is found or writing fails.
     */
    public static boolean saveThumbnail(Context context, StringBuilder buffer, String videoFilePath) {
        boolean ret = false;
        String cachePath = getCachePath(context, buffer, videoFilePath);
        if (cachePath != null) {
            File file = new File(cachePath);
            // An existing cache file is left untouched and no MediaStore query is made.
            if (!file.exists()) {
                // Get thumbnail
                Bitmap thumbnail = queryVideoThumbnail(context, buffer, videoFilePath);
                // The MediaStore thumbnail is preferred, and decoding the video directly is the
                // fallback.
                if (thumbnail == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    thumbnail = createVideoThumbnail(videoFilePath);
                }
                // Scale thumbnail
                Bitmap scaledThumbnail = scaleBitmap(thumbnail);
                // Save thumbnail
                if (scaledThumbnail != null && scaledThumbnail.getWidth() > 0 && scaledThumbnail.getHeight() > 0) {
                    // Parent folders are created because the cache path repeats the video's full
                    // folder structure.
                    File cacheDir = file.getParentFile();
                    if (!cacheDir.exists()) cacheDir.mkdirs();
                    try {
                        OutputStream outStream = new FileOutputStream(cachePath);
                        // JPEG at quality 90 keeps each cached file small while staying close to
                        // the original.
                        scaledThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                        scaledThumbnail.recycle();
                        outStream.close();
                        ret = true;
                    } catch (FileNotFoundException ex) {
                        ret = false;
                    } catch (IOException ex) {
                        ret = false;
                    }
                }
                if (thumbnail != null) {
                    thumbnail.recycle();
                }
            }
        }
        return ret;
    }

    /**
     * Builds cacheDir + filePath + ".jpg". For "/sdcard/Movies/a.mp4" this gives
     * ".../files/.thumbnails/sdcard/Movies/a.mp4.jpg", so filePath needs a leading slash to act as
     * the separator. Returns null when storage is not mounted.
     */
    private static String getCachePath(Context context, StringBuilder buffer, String filePath) {
        String ret = null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return ret;
        ensureCacheDir(context, buffer);
        // ensureCacheDir may have just used the buffer to build cacheDir, so it is cleared before
        // the path is assembled.
        buffer.delete(0, buffer.length());
        buffer.append(cacheDir);
        buffer.append(filePath);
        buffer.append(".jpg");
        ret = buffer.toString();
        return ret;
    }

    private static Bitmap queryVideoThumbnail(Context context, StringBuilder buffer, String filePath) {
        Bitmap ret = null;
        int l = buffer.length();
        if (l > 0) {
            buffer.delete(0, l);
        }
        ContentResolver cr = context.getContentResolver();
        // -1 marks "no id found", so the thumbnail lookup below is skipped.
        long id = -1L;

        // Select the video by its path, passed as a bound argument
        buffer.append(MediaStore.Video.Media.DATA);
        // Binding the path as a selection argument means quotes or other special characters in
        // file names cannot break the query.
        buffer.append("=?");
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, buffer.toString(),
                new String[]{filePath}, null);
        if (cursor != null) {
            try {
                // Only the first matching row is used if several media entries share the path.
                if (cursor.moveToFirst()) {
                    try {
                        id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    } catch (IllegalArgumentException ignore) {
                        // ignore column not found
                    }
                    if (id >= 0L) {
                        ret = getVideoThumbnail(cr, buffer, id);
                    }
                }
            } finally {
                // The cursor is closed in finally so it is released even if the lookup throws.
                cursor.close();
            }
        }
        return ret;
    }
}
