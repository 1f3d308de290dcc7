/*
 * Takes queued thumbnail paths from the owning FileBrowser one at a time on a background thread
 * until the queue returns null or the task is cancelled. It saves each thumbnail and publishes the
 * path when the save succeeds, so the owner can refresh that entry. The owner's loading state is
 * set at start, and both completion and cancellation clear it and release the owner's
 * thumbnail-task reference.
 */
package com.evririx.carbuncle;

import android.os.AsyncTask;

public class SearchTask extends AsyncTask<Void, String, Void>{
	private FileBrowser owner = null;
	private StringBuilder buffer = null;
	public SearchTask(FileBrowser owner){
		this.owner = owner;
	}
	@Override
	protected Void doInBackground(Void... params) {
		if(ThumbnailHelper.getTotalStorageSize() < 104857600L) //ストレージ容量が100MB未満の場合サムネ保存を行わない
			return null;
		// One buffer is reused across every saveThumbnail call in the loop.
		buffer = new StringBuilder();
		String path;
		do {
			path = owner.pollThumbnail();
			if(path != null && ThumbnailHelper.saveThumbnail(owner, buffer, path)) {
				publishProgress(path);
			}
		} while(path != null && !isCancelled());
		return null;
	}
	@Override
	protected void onCancelled(Void param) {
		owner.clearThumbnailTask();
		owner.setLoading(false);
	}
	@Override
	protected void onPostExecute(Void param) {
		super.onPostExecute(param);
		owner.clearThumbnailTask();
		owner.setLoading(false);
	}
	@Override
	protected void onPreExecute() {
		owner.setLoading(true);
	}
	@Override
	protected void onProgressUpdate(String... path) {
		owner.notifyFileChanged(path[0]);
	}
}
