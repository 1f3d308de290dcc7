/*
 * Lists every video that MediaStore knows on external storage in the background and passes each
 * file that still exists to the FileBrowser on the UI thread. onPreExecute turns loading on. Each
 * published file is inserted into the list, queued for a thumbnail and refreshed. onPostExecute
 * turns loading off and calls onListLoaded, while cancellation only turns loading off.
 */
package com.evririx.carbuncle;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;

public class VideoScanTask extends AsyncTask<Void, File, Void> {
    private FileBrowser context = null;

    public VideoScanTask(FileBrowser fileBrowser) {
        this.context = fileBrowser;
    }

    /**
     * A SecurityException ends the scan silently with whatever was already published. The loop
     * also stops early once the task is cancelled.
     */
    protected Void scanVideos(Void... v) {
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
                            File file = new File(path);
                            // Rows whose file has since been deleted are skipped.
                            if (file.exists()) {
                                publishProgress(file);
                            }
                        } while (cursor.moveToNext() && !isCancelled());
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException ex) {
        }
        return null;
    }


    protected void onScanFinished(Void result) {
        context.setLoading(false);
        context.onListLoaded();
    }

    protected void onFileFound(File... values) {
        // Progress can still arrive after cancel, so nothing is added to the list once the task is
        // cancelled.
        if (!this.isCancelled()) {
            // Only the first value is used, because scanVideos publishes one file per call.
            File file = values[0];
            context.insertIntoList(file);
            context.queueThumbnail(file);
            context.refreshFileItem(file);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return scanVideos();
    }

    @Override
    protected void onCancelled() {
        context.setLoading(false);
    }

    @Override
    protected void onPostExecute(Void result) {
        onScanFinished(result);
    }

    @Override
    protected void onPreExecute() {
        context.setLoading(true);
    }

    @Override
    protected void onProgressUpdate(File... values) {
        onFileFound(values);
    }
}
