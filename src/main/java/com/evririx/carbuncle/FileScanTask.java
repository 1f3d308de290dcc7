/*
 * Lists one directory on a background thread and feeds matching entries to the owning FileBrowser.
 * A subdirectory is sent on unless it is hidden or LOST.DIR, and a file is sent only when its
 * lowercased extension is in the owner's video extension set. Each entry goes through
 * publishProgress to the UI thread, where it is inserted into the list and queued for a thumbnail.
 * The owner's loading state is set before the scan and cleared on cancel or completion, and
 * onListLoaded is called only when the scan finishes without cancellation.
 */
package com.evririx.carbuncle;

import android.os.AsyncTask;

import java.io.File;
import java.util.HashSet;

public class FileScanTask extends AsyncTask<String, File, Void> {
	private FileBrowser owner = null;
	public FileScanTask(FileBrowser owner){
		super();
		this.owner = owner;
	}
	@Override
	protected Void doInBackground(String... path) {//メイン処理
		// The owner's file flags are cleared and rebuilt before any entry is published, so list
		// rows added later see current flags.
		owner.clearFileFlags();
		owner.reloadFileFlags();
		File dir = new File(path[0]);
		if(dir.isDirectory()){
			File[] files = dir.listFiles();
			if(files != null){
				//ファイル名が正常に取れた場合だけ実行
				HashSet<String> supportedExtensions = owner.getVideoExtensions();
				for(int i=0; i<files.length; i++){
					//キャンセルされたら終了
					if(isCancelled()) break;
					File file = files[i];
					if(file.isDirectory()) {
						String name = file.getName();
						if(name.startsWith(".") || "LOST.DIR".equals(name))
							continue;
						publishProgress(file);
					}
					else {
						String name = file.getName();
						int dotPosition = name.lastIndexOf('.');
						int endOfFileName = name.length();
						// Requires a dot with at least one character after it. For example
						// "clip.MP4" has its dot at 4 and length 8, so "MP4" is lowercased to
						// "mp4" and looked up. "movie." fails because dot+1 equals the length, and
						// a name with no dot is skipped.
						if(dotPosition >= 0 && dotPosition + 1 < endOfFileName){
							if(supportedExtensions.contains(name.substring(dotPosition+1, endOfFileName).toLowerCase())){
								publishProgress(file);//バックグラウンドからUIスレッドへ更新
							}
						}
					}
				}
			}
		}
		return null;
	}
	@Override
	protected void onCancelled(){
		owner.setLoading(false);
	}
	@Override
	protected void onPostExecute(Void result){//ポストアクション
		owner.setLoading(false);
		owner.onListLoaded();
	}
	@Override
	protected void onPreExecute(){//プレアクション
		owner.setLoading(true);
	}
	@Override
	protected void onProgressUpdate(File... file){//プログレス更新
		//キャンセルされたら終了
		if(!isCancelled()){
			File f = file[0];
			owner.insertIntoList(f);
			owner.queueThumbnail(f);
		}
	}
}
