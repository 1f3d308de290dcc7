/*
 * Keeps per-file playback markers and memos in an SQLite file named CarbuncleMarker.db inside a
 * directory, optionally mirrored under a shared base path. The files table maps a file name to an
 * id, marker rows hold last positions (type 0) and bookmarks (type 1), and memo rows hold text
 * plus a star flag. Each operation first resolves the name through findFileId, and write
 * operations insert a files row when none exists. Flag maps use 0x01 for a bookmark, 0x02 for memo
 * text, 0x04 for a star and 0x08 for a last position. open must succeed before other calls. Every
 * query shares one WHERE-clause buffer, so an instance suits one thread at a time.
 */
package com.evririx.carbuncle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class MarkerDatabase {
	//データベースインスタンス
	private SQLiteDatabase database = null;
	/**
	 * Reused for every WHERE clause. Each method clears it before appending, and helpers such as
	 * findFileId clear it too, so a caller must resolve the id before building its own clause.
	 */
	private StringBuilder queryBuffer = new StringBuilder();
	/**
	 * Static, so one value applies to every instance; it is prefixed directly onto the directory's
	 * absolute path.
	 */
	private static String basePath = null;
	/**
	 * Reads column 3 (position) of the first type-0 row for the file, narrowed to int, or returns
	 * -1 when there is none.
	 */
	private int queryMarkerPosition(long fileId){
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		int result = -1;
		builder.setTables("marker");
		queryBuffer.delete(0, queryBuffer.length());
		queryBuffer.append("file_id=");
		queryBuffer.append(fileId);
		queryBuffer.append(" AND ");
		queryBuffer.append("type=");
		queryBuffer.append(0);
		Cursor cur = builder.query(database, null, queryBuffer.toString(), null, null, null, null);
		if(cur != null){
			if(cur.moveToFirst()){
				result = cur.getInt(3);
			}
			cur.close();
		}
		return result;
	}
	public static boolean hasMarkerDatabase(File file){//DB確認
		String path = getDatabasePath(file);
		File f = new File(path);
		return f.exists();
	}
	/**
	 * Returns true when the path is unchanged: the same reference, including null twice, or an
	 * equal string. Otherwise it stores the new path and returns false; with "/a" stored, a call
	 * with "/b" returns false and leaves "/b".
	 */
	public static boolean setBasePath(String path) {
		if(MarkerDatabase.basePath == path)
			return true;
		boolean ret = MarkerDatabase.basePath != null && MarkerDatabase.basePath.equals(path);
		MarkerDatabase.basePath = path;
		
		return ret;
	}
	private boolean hasBookmark(long fileId){
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("marker");
		queryBuffer.delete(0, queryBuffer.length());
		queryBuffer.append("file_id=");
		queryBuffer.append(fileId);
		queryBuffer.append(" AND ");
		queryBuffer.append("type=");
		queryBuffer.append(1);
		Cursor cur = builder.query(database, null, queryBuffer.toString(), null, null, null, null);
		boolean hasBookmark = false;
		if(cur != null){
			hasBookmark = cur.moveToFirst();
			cur.close();
		}
		return hasBookmark;
	}
	/**
	 * With basePath "/mirror" and directory "/sdcard/Movies" this gives
	 * "/mirror/sdcard/Movies/CarbuncleMarker.db"; without a base path it gives
	 * "/sdcard/Movies/CarbuncleMarker.db".
	 */
	private static String getDatabasePath(File file){
		StringBuilder pathBuffer = new StringBuilder();
	    if (MarkerDatabase.basePath != null) {
			pathBuffer.append(MarkerDatabase.basePath).append(file.getAbsolutePath()).append('/').append("CarbuncleMarker.db");
		} else {
			pathBuffer.append(file.getAbsolutePath()).append('/').append("CarbuncleMarker.db");
		}
		return pathBuffer.toString();
	}
	/**
	 * Uses the same type-0 clause as queryMarkerPosition but reports only whether a row exists.
	 */
	private boolean hasLastPosition(long fileId){
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("marker");
		queryBuffer.delete(0, queryBuffer.length());
		queryBuffer.append("file_id=");
		queryBuffer.append(fileId);
		queryBuffer.append(" AND ");
		queryBuffer.append("type=");
		queryBuffer.append(0);
		Cursor cur = builder.query(database, null, queryBuffer.toString(), null, null, null, null);
		boolean hasLastPosition = false;
		if(cur != null){
			hasLastPosition = cur.moveToFirst();
			cur.close();
		}
		return hasLastPosition;
	}
	/**
	 * Reads memo text from column 2 and has_star from column 3 of the first memo row. Non-empty
	 * text gives 0x02 and a nonzero star adds 0x04, so memo "x" with a star yields 0x06; no row
	 * yields 0.
	 */
	private int getMemoFlags(long fileId){
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("memo");
		queryBuffer.delete(0, queryBuffer.length());
		queryBuffer.append("file_id=").append(fileId);
		Cursor cur = builder.query(database, null, queryBuffer.toString(), null, null, null, null);
		int ret = 0;
		if(cur != null){
			if(cur.moveToFirst()){
				String text = cur.getString(2);
				if(text != null && text.length() > 0) {
					ret = 0x02;
				}
				if(cur.getInt(3) != 0) {
					ret |= 0x04;
				}
			}
			cur.close();
		}
		return ret;
	}
	/**
	 * The name is bound as a query argument. Returns column 0 (_id) of the first match, or -1 when
	 * no row has that name.
	 */
	private long findFileId(String fileName){
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("files");
		queryBuffer.delete(0, queryBuffer.length());
		queryBuffer.append("filename=?");
		Cursor cur = builder.query(database, null, queryBuffer.toString(), new String[]{String.valueOf(fileName)}, null, null, null);
		long fileId = -1;
		if(cur != null){
			if(cur.moveToFirst()){
				fileId = cur.getLong(0);
			}
			cur.close();
		}
		return fileId;
	}
	/**
	 * Returns the new row id; SQLiteDatabase.insert returns -1 on failure.
	 */
	private long insertFile(String fileName){
		ContentValues initialValues = new ContentValues(1);
		initialValues.put("filename", fileName);
		return database.insert("files", null, initialValues);
	}
	public void close(){//DB閉じる
		if(database != null && database.isOpen()){
			database.close();
		}
	}

	/**
	 * Deletes only bookmark rows at exactly this position. A files row is created for an unknown
	 * name even though nothing can match.
	 */
	public void removeBookmark(String fileName, long position){
		if(database == null || database.isOpen() == false)
			return;
		long fileId = findFileId(fileName);
		if(fileId == -1) fileId = insertFile(fileName);
		queryBuffer.delete(0, queryBuffer.length());
		queryBuffer.append("file_id=");
		queryBuffer.append(fileId);
		queryBuffer.append(" AND ");
		queryBuffer.append("position=");
		queryBuffer.append(position);
		queryBuffer.append(" AND ");
		queryBuffer.append("type=");
		queryBuffer.append(1);
		database.delete("marker", queryBuffer.toString(), null);
	}
	

	
	/**
	 * Rebuilds the map from every files row. Each row runs three more queries while the outer
	 * cursor stays open; these overwrite queryBuffer, which the outer query does not use. Rows
	 * whose flags add up to 0 are left out, and a file with a bookmark and a last position gets
	 * 0x09.
	 */
	public void loadAllFlags(HashMap<String, Integer> flagMap) {
		flagMap.clear();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("files");
		Cursor cur = builder.query(database, null, null, null, null, null, null);
		if(cur != null) {
			if(cur.moveToFirst()) {
				do {
					long fileId = cur.getLong(0);
					String filename = cur.getString(1);
					int flags = getMemoFlags(fileId);
					if(hasBookmark(fileId)) flags |= 0x01;
					if(hasLastPosition(fileId)) flags |= 0x08;
					if(flags != 0) {
						flagMap.put(filename, flags);
					}
				} while(cur.moveToNext());
			}
			cur.close();
		}
	}
	/**
	 * A missing files row removes the name from the map. A known file is always stored, even with
	 * flags 0, unlike loadAllFlags.
	 */
	public void updateFlags(HashMap<String, Integer> flagMap, String filename) {
		long fileId = findFileId(filename);
		if(fileId == -1) {
			if(flagMap.containsKey(filename)) flagMap.remove(filename);
		}
		else {
			int flags = getMemoFlags(fileId);
			if(hasBookmark(fileId)) flags |= 0x01;
			if(hasLastPosition(fileId)) flags |= 0x08;
			if(flagMap.containsKey(filename)) {
				flagMap.remove(filename);
			}
			flagMap.put(filename, flags);
		}
	}

	/**
	 * Updates the first memo row for the file, or inserts one with has_star 0. Exceptions are
	 * rethrown, so true means the write went through.
	 */
	public boolean setMemo(String filename, String memo) {
		try {
			long fileId = findFileId(filename);
			if(fileId == -1) {
				fileId = insertFile(filename);
			}
			SQLiteQueryBuilder memoBuilder = new SQLiteQueryBuilder();
			memoBuilder.setTables("memo");
			queryBuffer.delete(0, queryBuffer.length());
			queryBuffer.append("file_id=").append(fileId);
			Cursor cur = memoBuilder.query(database, null, queryBuffer.toString(), null, null, null, null);
			long memoId = -1;
			if(cur != null) {
				if(cur.moveToFirst()) {
					memoId = cur.getLong(0);
				}
				cur.close();
			}
			if(memoId >= 0) {
				queryBuffer.delete(0, queryBuffer.length());
				queryBuffer.append("_id=").append(memoId);
				ContentValues values = new ContentValues(1);
				values.put("memo", memo);
				database.update("memo", values, queryBuffer.toString(), null);
			}
			else {
				ContentValues values = new ContentValues(3);
				values.put("file_id", fileId);
				values.put("memo", memo);
				values.put("has_star", 0);
				database.insert("memo", null, values);
			}
		}
		catch(Exception e) {
			throw e;
		}
		return true;
	}

	public boolean addMarker(String fileName, String displayName, long position, int type){//マーカ追加関数
		if(database == null || database.isOpen() == false)
			return false;
		// The lookup, the removal of an old last position and the insert commit together. An
		// exception skips setTransactionSuccessful, so endTransaction rolls all of it back.
		database.beginTransaction();
		try{
			long fileId = findFileId(fileName);
			if(fileId == -1) fileId = insertFile(fileName);
			// Only one last position is kept per file. Bookmarks are not deduplicated, so adding
			// the same position twice stores two rows.
			if(type == 0){
				//ラストポジションの場合は前のを削除する
				queryBuffer.delete(0, queryBuffer.length());
				queryBuffer.append("file_id=");
				queryBuffer.append(fileId);
				queryBuffer.append(" AND ");
				queryBuffer.append("type=");
				queryBuffer.append(0);
				database.delete("marker", queryBuffer.toString(), null);
			}
			ContentValues initialValues = new ContentValues(4);
			initialValues.put("file_id", fileId);
			initialValues.put("name", displayName);
			initialValues.put("position", position);
			initialValues.put("type", type);//ラストポジションの場合0ブックマークの場合1
			database.insert("marker", null, initialValues);
			database.setTransactionSuccessful();
		} catch(Exception e){
			throw e;
		} finally {
			database.endTransaction();
		}
		return true;
	}
	/**
	 * Removes every bookmark for the file but leaves its last position and memo.
	 */
	public void clearBookmarks(String fileName) {
		if(database == null || database.isOpen() == false)
			return;
		long fileId = findFileId(fileName);
		if(fileId == -1) fileId = insertFile(fileName);
		queryBuffer.delete(0, queryBuffer.length());
		queryBuffer.append("file_id=");
		queryBuffer.append(fileId);
		queryBuffer.append(" AND ");
		queryBuffer.append("type=");
		queryBuffer.append(1);
		database.delete("marker", queryBuffer.toString(), null);
	}
	public boolean open(File directoryToSave){//データベースを開く
		//ディレクトリ以外はNG
		if(directoryToSave.isFile()) return false;
		// Returns true without reopening when a database is already open, even if a different
		// directory is passed.
		if(database != null && database.isOpen()) return true;
		//ディレクトリとは限らない
		File database_dir = directoryToSave;
		if(!database_dir.exists()){
			//作る
			database_dir.mkdirs();
		}
		try{
			String s = getDatabasePath(directoryToSave);

			File f = new File(s);
			if(!f.exists()){
				// When basePath is set this parent lies under the base path rather than under
				// directoryToSave, so the mirrored directory is created here.
				File parent = f.getParentFile();
				if(!parent.exists()){
					parent.mkdirs();
				}
			}
			database = SQLiteDatabase.openOrCreateDatabase(s, null);//場所が悪いとエラー
			// The column order fixes the cursor indexes used elsewhere: files is (_id 0, filename
			// 1), marker is (_id 0, file_id 1, name 2, position 3, type 4), and memo is (_id 0,
			// file_id 1, memo 2, has_star 3).
			database.execSQL("CREATE TABLE IF NOT EXISTS files (" +
							 "_id INTEGER PRIMARY KEY," +
							 "filename TEXT" +
							 ");");
			database.execSQL("CREATE TABLE IF NOT EXISTS marker (" +
							 "_id INTEGER PRIMARY KEY," +
							 "file_id INTEGER," +
							 "name TEXT," +
							 "position INTEGER," +
							 "type INTEGER" +
							 ");");
			database.execSQL("CREATE TABLE IF NOT EXISTS memo (" +
							 "_id INTEGER PRIMARY KEY," +
							 "file_id INTEGER," +
							 "memo TEXT," +
							 "has_star INTEGER" +
							 ");");
		} catch(SQLException e){
			throw e;
		}
		return true;
	}

	/**
	 * Removes every type-0 row for the file; it creates a files row for an unknown name.
	 */
	public void clearLastPositions(String fileName) {
		if(database == null || database.isOpen() == false)
			return;
		long fileId = findFileId(fileName);
		if(fileId == -1) fileId = insertFile(fileName);
		queryBuffer.delete(0, queryBuffer.length());
		queryBuffer.append("file_id=");
		queryBuffer.append(fileId);
		queryBuffer.append(" AND ");
		queryBuffer.append("type=");
		queryBuffer.append(0);
		database.delete("marker", queryBuffer.toString(), null);
	}

	/**
	 * Returns -1 when the database is closed, the file is unknown or it has no last position.
	 */
	public int getMarkerPosition(String fileName){//ラストポジション取得
		int position = -1;
		if(database == null || database.isOpen() == false)
			return position;
		long fileId = findFileId(fileName);
		if(fileId >= 0){
			position = queryMarkerPosition(fileId);
		}
		return position;
	}

	/**
	 * Returns null rather than an empty list when the database is closed, the file is unknown or
	 * it has no bookmarks. Results are sorted by ascending position, with each position narrowed
	 * to int and built with type 1.
	 */
	public ArrayList<Bookmark> getBookmarks(String fileName){//ブックマーク取得
		ArrayList<Bookmark> bookmarks = null;
		if(database == null || database.isOpen() == false)
			return bookmarks;
		long fileId = findFileId(fileName);
		if(fileId < 0)
			return bookmarks;
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("marker");
		queryBuffer.delete(0, queryBuffer.length());
		queryBuffer.append("file_id=");
		queryBuffer.append(fileId);
		queryBuffer.append(" AND ");
		queryBuffer.append("type=");
		queryBuffer.append(1);
		Cursor cur = builder.query(database, null, queryBuffer.toString(), null, null, null, "position ASC");
		if(cur != null){
			if(cur.moveToFirst()){
				bookmarks = new ArrayList<Bookmark>();
				do {
					String name = cur.getString(2);
					long position = cur.getLong(3);
					Bookmark bookmark = new Bookmark(name, (int)position, 1);
					bookmarks.add(bookmark);
				} while(cur.moveToNext());
				cur.close();
			}
			cur.close();
		}
		return bookmarks;
	}
	/**
	 * With no memo row, it inserts one with a star and no text. If the row is starred and its memo
	 * is null or empty, the whole row is deleted. Otherwise has_star is flipped, so a starred row
	 * with memo "note" becomes unstarred and keeps its text.
	 */
	public boolean toggleStar(String filename) {
		try {
			long fileId = findFileId(filename);
			if(fileId == -1) {
				fileId = insertFile(filename);
			}
			SQLiteQueryBuilder memoBuilder = new SQLiteQueryBuilder();
			memoBuilder.setTables("memo");
			queryBuffer.delete(0, queryBuffer.length());
			queryBuffer.append("file_id=").append(fileId);
			Cursor cur = memoBuilder.query(database, null, queryBuffer.toString(), null, null, null, null);
			long memoId = -1;
			int star = 0;
			String memo = null;
			if(cur != null) {
				if(cur.moveToFirst()) {
					memoId = cur.getLong(0);
					memo = cur.getString(2);
					star = cur.getInt(3);
				}
				cur.close();
			}
			if(memoId >= 0) {
				queryBuffer.delete(0, queryBuffer.length());
				queryBuffer.append("_id=").append(memoId);
				if((memo == null || memo.length() == 0) && star == 1) {
					database.delete("memo", queryBuffer.toString(), null);
				}
				else {
					ContentValues values = new ContentValues(1);
					values.put("has_star", (star == 0)?1:0);
					database.update("memo", values, queryBuffer.toString(), null);
				}
			}
			else {
				ContentValues values = new ContentValues(2);
				values.put("file_id", fileId);
				values.put("has_star", 1);
				database.insert("memo", null, values);
			}
		}
		catch(Exception e) {
			throw e;
		}
		return true;
	}

	/**
	 * Returns null for an unknown file or a missing memo row. It can also return null for a
	 * star-only row inserted by toggleStar, which has no memo text.
	 */
	public String getMemo(String filename) {
		String memo = null;
		try {
			long fileId = findFileId(filename);
			if(fileId != -1) {
				SQLiteQueryBuilder memoBuilder = new SQLiteQueryBuilder();
				memoBuilder.setTables("memo");
				queryBuffer.delete(0, queryBuffer.length());
				queryBuffer.append("file_id=").append(fileId);
				Cursor cur = memoBuilder.query(database, null, queryBuffer.toString(), null, null, null, null);
				if(cur != null) {
					if(cur.moveToFirst()) {
						memo = cur.getString(2);
					}
					cur.close();
				}
			}
		}
		catch(Exception e) {
			throw e;
		}
		return memo;
	}

	/**
	 * An unstarred row is deleted outright. A starred row keeps its star and has its memo set to
	 * "", which getMemoFlags then treats as no memo.
	 */
	public boolean clearMemo(String filename) {
		try {
			long fileId = findFileId(filename);
			if(fileId != -1) {
				SQLiteQueryBuilder memoBuilder = new SQLiteQueryBuilder();
				memoBuilder.setTables("memo");
				queryBuffer.delete(0, queryBuffer.length());
				queryBuffer.append("file_id=").append(fileId);
				Cursor cur = memoBuilder.query(database, null, queryBuffer.toString(), null, null, null, null);
				long memoId = -1;
				int star = 0;
				if(cur != null) {
					if(cur.moveToFirst()) {
						memoId = cur.getLong(0);
						star = cur.getInt(3);
					}
					cur.close();
				}
				if(memoId >= 0) {
					queryBuffer.delete(0,  queryBuffer.length());
					queryBuffer.append("_id=").append(memoId);
					if(star == 0) {
						database.delete("memo", queryBuffer.toString(), null);
					}
					else {
						ContentValues values = new ContentValues(1);
						values.put("memo", "");
						database.update("memo", values, queryBuffer.toString(), null);
					}
				}
			}
		}
		catch(Exception e) {
			throw e;
		}
		return true;
	}
}
