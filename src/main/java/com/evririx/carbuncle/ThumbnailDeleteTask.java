/*
 * Clears the thumbnail cache through ThumbnailHelper on a background thread while a cancelable
 * spinner dialog covers the activity. onPreExecute creates the dialog on the UI thread before the
 * work starts, and both onPostExecute and onCancelled dismiss it. The String arguments are
 * ignored.
 */
package com.evririx.carbuncle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

public class ThumbnailDeleteTask extends AsyncTask<String, Void, Void> {
    private Activity activity = null;
    private ProgressDialog progressDialog = null;

    public ThumbnailDeleteTask(Activity activity) {
        this.activity = activity;
    }

    protected Void deleteThumbnails(String... files) {
        ThumbnailHelper.clearCache(activity);
        return null;
    }

    @Override
    protected Void doInBackground(String... files) {
        return deleteThumbnails(files);
    }

    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
    }

    /**
     * Only dismisses the dialog; nothing is reported back to the activity.
     */
    protected void onDeleted(Void result) {
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(Void result) {
        this.onDeleted(result);
    }

    @Override
    protected void onPreExecute() {
        // 進捗ダイアログの生成
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(
            this.activity.getResources().getText(R.string.delete_thumnail));
        this.progressDialog.setCancelable(true);

        // ダイアログの表示
        this.progressDialog.show();
    }
}
