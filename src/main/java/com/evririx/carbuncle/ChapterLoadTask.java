/*
 * Loads a video file's chapter list on a background thread and hands it to a FileBrowser.
 * onPreExecute shows a spinner dialog on the UI thread, doInBackground runs loadChapters, and
 * onPostExecute or onCancelled dismisses the spinner and reports the chapters (or null) and the
 * video size back to the activity. The failed flag, written in the background and read afterwards,
 * separates a read error from a file that simply has no chapters.
 */
package com.evririx.carbuncle;

import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.AsyncTask;

import com.evririx.chapter.Chapter;
import com.evririx.matroska.MatroskaReader;
import com.evririx.mp4.Mp4ChapterReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class ChapterLoadTask extends AsyncTask<File, Void, Chapter[]> {
    private File file;
    private FileBrowser activity = null;
    private ProgressDialog progressDialog = null;
    private Point videoSize;
    /**
     * Set only when parsing threw; showChapters shows the error message only then.
     */
    private boolean failed;

    public ChapterLoadTask(FileBrowser activity) {
        this.activity = activity;
        this.videoSize = new Point();
        this.failed = false;
    }

    protected void showChapters(Chapter[] chapters) {
        progressDialog.dismiss();
        this.activity.setVideoSize(
            this.videoSize.x, this.videoSize.y);
        this.activity.onChaptersLoaded(chapters, this.file);
        // A null result on its own is normal for unsupported extensions or files without chapters,
        // so the error message needs both conditions.
        if (null == chapters && this.failed) {
            this.activity.showChapterReadError();
        }
    }

    /**
     * Uses only files[0] and chooses a parser from the lower-cased extension, so "clip.MKV" gives
     * "mkv". Any exception leaves a null result with failed set.
     */
    protected Chapter[] loadChapters(File... files) {
        this.failed = false;
        this.file = files[0];
        Chapter[] chapters = null;
        try {
            if (!this.file.isFile()) { return null; }
            String file_name = this.file.getName();
            int ext_index = file_name.lastIndexOf('.');
            int file_name_length = file_name.length();
            // No dot, or a dot as the last character as in "clip." where ext_index + 1 equals the
            // length, means no extension and no chapters.
            if (ext_index < 0 || ext_index + 1 >= file_name_length) {
                return null;
            }
            String ext = file_name.substring(ext_index + 1, file_name_length).toLowerCase();
            if ("mkv".equals(ext) || "webm".equals(ext)) {
                FileInputStream fis = new FileInputStream(file);
                try {
                    // The Matroska reader also fills videoSize; the stream is closed in finally
                    // even when parsing throws.
                    MatroskaReader reader = new MatroskaReader(
                        fis);
                    chapters = reader.getChapters();
                    reader.getVideoSize(this.videoSize);
                } finally {
                    fis.close();
                }
            } else if ("mp4".equals(ext) || "m4v".equals(ext)) {
                FileInputStream fis = new FileInputStream(file);
                // MP4 takes two passes: parse walks the box tree from offset zero, and
                // loadChapters reads titles at absolute chunk offsets, so it gets a fresh stream
                // whose counted position starts again at the file start.
                Mp4ChapterReader reader = new Mp4ChapterReader(fis);
                boolean has_chapter;
                try {
                    has_chapter = reader.parse();
                } finally {
                    fis.close();
                }
                // Skipped when parse found no text-track chunk offsets; getChapters can still
                // return chapters read from a chpl box.
                if (has_chapter) {
                    FileInputStream fis2 = new FileInputStream(file);
                    try {
                        reader.loadChapters(fis2);
                    } finally {
                        fis2.close();
                    }
                }
                chapters = reader.getChapters();
                // No video size is read for MP4, so the activity is told 0 x 0.
                this.videoSize.y = this.videoSize.x = 0;
            }
            if (null != chapters) {
                // Sorts by ascending time: times 5000, 0, 2000 become 0, 2000, 5000.
                Arrays.sort(chapters, new Comparator<Chapter>() {
                    @Override
                    public int compare(Chapter lhs, Chapter rhs) {
                        return lhs.time - rhs.time;
                    }
                });
            }
        } catch (FileNotFoundException e) {
            this.failed = true;
            chapters = null;
        } catch (IOException e) {
            this.failed = true;
            chapters = null;
        } catch (Exception e) {
            this.failed = true;
            chapters = null;
        }
        return chapters;
    }

    @Override
    protected Chapter[] doInBackground(File... files) {
        return this.loadChapters(files);
    }

    /**
     * Reports no chapters and a 0 x 0 size for the file, without showing the error message.
     */
    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
        this.activity.setVideoSize(0, 0);
        this.activity.onChaptersLoaded(null, this.file);
    }

    @Override
    protected void onPostExecute(Chapter[] chapters) {
        this.showChapters(chapters);
    }

    /**
     * The spinner must exist before the task can finish, since both completion paths dismiss it.
     */
    @Override
    protected void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(
            this.activity.getResources().getText(R.string.read_chapter_progress));
        this.progressDialog.setCancelable(true);
        this.progressDialog.show();
    }
}
