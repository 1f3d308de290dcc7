/*
 * Runs a video player and a file browser on one screen. The list layer shows folders and video
 * files. Choosing a file hides the list, loads chapters in the background for some formats, then
 * prepares the file and plays it through one MediaPlayer drawn on the SurfaceView. The browsing
 * flag decides which mode gets input, and keys, touches, flings, wheel scrolls and buttons all
 * lead into the same transport methods, which move playState between playing, paused, fast
 * forward, rewind and frame step. A Handler runs the timed work, while MarkerDatabase, opened in a
 * file's folder for each operation and closed afterwards, keeps markers, resume points, memos and
 * stars, whose flags feed the list icons.
 */
package com.evririx.carbuncle;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evririx.chapter.Chapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One activity acts as both browser and player and registers itself as the player, gesture,
 * surface, list and seek-bar listener, so every callback lands directly on the methods of this
 * class.
 */
public class FileBrowser extends Activity
							implements
								MediaPlayer.OnCompletionListener,
								MediaPlayer.OnErrorListener,
								MediaPlayer.OnInfoListener,
								MediaPlayer.OnPreparedListener,
								MediaPlayer.OnSeekCompleteListener,
								GestureDetector.OnGestureListener,
								SurfaceHolder.Callback,
								AdapterView.OnItemClickListener,
								SeekBar.OnSeekBarChangeListener
{
	/**
	 * ムービー再生用のプレイヤー
	 */
	private MediaPlayer player;

	private SurfaceView videoSurface;
	private FrameLayout videoContainer;
	/**
	 * Overlay holding the title, chapter label, seek bar and buttons. Its VISIBLE state is what
	 * the handler checks before continuing the once-a-second position refresh, and onTouchEvent
	 * checks it to decide whether a tap hides or shows.
	 */
	private LinearLayout controlLayout;
	/**
	 * Inner panel of the overlay. Its top edge splits taps in onTouchEvent: a tap above it while
	 * the controls show hides them.
	 */
	private LinearLayout controlPanel;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton loopButton;
	private ImageButton prevButton;
	private ImageButton rewindButton;
	private ImageButton playButton;
	private ImageButton fastForwardButton;
	private ImageButton nextButton;
	private ImageButton stopButton;
	private ImageButton screenAdjustButton;
	private ImageButton helpButton;

	private FrameLayout rootLayout;
	private int surfaceHeight;
	private int surfaceWidth;
	/**
	 * Video size given through setVideoSize. Zero means unknown, and the layout code then asks the
	 * player for its size instead. Both are reset to zero whenever a new file or address is
	 * opened.
	 */
	private int videoWidth;
	private int videoHeight;

	private ListView fileList;
	private TextView emptyView;
	/**
	 * Folder shown in the list, or null while the gallery is shown. Null changes the window title
	 * in onListLoaded, makes notifyFileChanged refresh on any path, and makes the back key ask to
	 * exit.
	 */
	private File currentDir;
	/**
	 * Name of the entry to scroll to when the next listing finishes. It is set when the back key
	 * climbs a level, so the folder just left ends up selected. It is cleared after use and on any
	 * item click.
	 */
	private String pendingSelectName;
	/**
	 * Top folder of the current storage area. The back key stops climbing and asks to exit once
	 * currentDir equals this path.
	 */
	private String rootPrefix;
	/**
	 * Background listing of a directory. The reference is kept so a new listing, onPause, onStop
	 * or onListLoaded can cancel or drop it.
	 */
	private FileScanTask listTask;
	private VideoScanTask scanTask;

	private LinearLayout fileListLayout;
	private ImageButton rootButton;
	private ImageButton mntButton;
	private ImageButton sdButton;
	private ImageButton galleryButton;
	/**
	 * Whether /mnt existed at start. The /mnt button stays disabled and ignores clicks when it is
	 * false.
	 */
	private boolean mntAvailable;
	/**
	 * Starting folders for the root, /mnt and external storage buttons, set in onCreate.
	 * storagePath also decides rootPrefix when a remembered folder lies under it.
	 */
	static File mntDir;
	static File rootDir;
	static File sdCardDir;
	static String storagePath;

	/**
	 * Frames per second read from settings, 30 by default. A frame step plays for 1000 / fps
	 * milliseconds, which is 33 ms at 30.
	 */
	private int fps;
	/**
	 * 再生速度<br>
	 * 1.0f : 通常再生<br>
	 * 4.0f : 4倍速再生<br>
	 * -4.0f : 4倍速逆再生
	 */
	private float playbackSpeed;
	// シーク再生開始
	private long speedStartTime;
	/**
	 * Together with speedStartTime, this anchors the scrub. The target is this position plus the
	 * elapsed uptime times playbackSpeed. Both are reset on every fast forward or rewind press.
	 */
	private long speedStartPosition;

	/**
	 * True while the user drags the seek bar. It keeps the periodic refresh from moving the thumb
	 * under the finger.
	 */
	private boolean seeking;

	/**
	 * Section loop. The first press records loopStart and sets loopActive with loopEnd at 0, the
	 * second sets loopEnd and arms handler message 3, and the third clears all three. So loopEnd 0
	 * with loopActive set means the end point is still pending.
	 */
	private int loopStart;
	private int loopEnd;
	private boolean loopActive;
	/**
	 * Whole-file repeat from settings, separate from the section loop above. When it is set,
	 * onCompletion seeks back to 0 and plays again.
	 */
	private boolean loopEnabled;

	private TextView titleView;
	private TextView chapterView;
	/**
	 * Chapters of the current file, or null when none were loaded. Null makes the skip buttons
	 * jump a fixed 15 seconds instead of going from chapter to chapter.
	 */
	private Chapter[] chapters;
	private ChapterLoadTask chapterLoadTask;

	/**
	 * Lower-case extensions treated as video, filled in onCreate and handed out through
	 * getVideoExtensions.
	 */
	private HashSet<String> videoExtensions;
	/**
	 * Index passed to FileComparators.getComparator, 0 to 5 in the order of the sort menu entries.
	 * insertIntoList uses the same comparator so new entries keep the order.
	 */
	private int sortMode;

	/**
	 * True while the list is in front. Most input handlers return early or fall back to default
	 * handling when it is set, and thumbnails are handed out only then.
	 */
	private boolean browsing;
	/**
	 * Set after the first successful prepare. It enables the return-to-movie menu item.
	 */
	private boolean mediaLoaded;
	/**
	 * Target of the marker, memo and star actions: either the long-pressed list row or the playing
	 * file when the marker menu opens.
	 */
	private File selectedFile;
	/**
	 * File now loaded in the player. It stays null for streamed addresses, which turns off resume
	 * saving and continue-next.
	 */
	private File currentFile;
	/**
	 * Text field of the open marker or memo dialog. It is set when that dialog is built and
	 * cleared when it is dismissed.
	 */
	private EditText memoInput;
	/**
	 * Position to seek to once the next file is prepared. Zero means start from the beginning, and
	 * only then is a saved resume point offered.
	 */
	private int startPosition;
	/**
	 * Saved position found for the file. The resume dialog shows it and seeks to it.
	 */
	private int resumePosition;
	private boolean resumeEnabled;
	/**
	 * Play the next file in the list when one finishes, from settings.
	 */
	private boolean continueNext;

	private GestureDetector gestureDetector;
	/**
	 * Set by onInfo when the player reports the media cannot seek, and reset on every load.
	 */
	private boolean notSeekable;
	/**
	 * True when the app was started to play a given file or http(s) address. Leaving playback then
	 * finishes the activity instead of showing the list.
	 */
	private boolean externalIntent;

	/**
	 * Transport state, one of the STATE_ constants below. STATE_STEP blocks most transport actions
	 * until handler message 4 pauses again.
	 */
	private int playState;
	private static final int STATE_PLAYING = 0;
	private static final int STATE_PAUSED = 1;
	private static final int STATE_FF = 2;
	private static final int STATE_REW = 3;
	private static final int STATE_STEP = 4;

	/**
	 * File name to the flag bits that the list shows as icons, filled from the marker database;
	 * missing entries read as 0.
	 */
	private HashMap<String, Integer> fileFlags;

	/**
	 * 画面サイズの自動変更タイプ<br>
	 * 1 画面サイズにあわせる<br>
	 * 2 画面サイズにあわせる（16:9）<br>
	 * 3 画面サイズにあわせる（4:3）<br>
	 * 4 画面サイズにあわせる（5:4）
	 */
	private int screenAdjustType;

	/**
	 * Paths waiting for thumbnails, holding at most 3000 entries. Requests beyond that are
	 * dropped, and the queue is polled only while browsing.
	 */
	private BlockingQueue<String> thumbnailQueue;
	/**
	 * One reused Toast, so a new message replaces the visible one instead of queueing behind it.
	 * It is reset to null in onPause.
	 */
	private Toast toast;
	/**
	 * Milliseconds to land before a chapter start on a forward chapter skip: 1000 when the
	 * seek-offset setting is on, else 0.
	 */
	private static int seekOffset = 0;

	/**
	 * Scratch buffer for labels and messages, shared across methods. Each use empties it first.
	 */
	StringBuilder textBuilder;
	/**
	 * Running thumbnail job, or null. startThumbnailTask starts a new one only when this is null.
	 */
	SearchTask thumbnailTask;
	boolean showThumbnails;

	/**
	 * Ids of the managed dialogs built in onCreateDialog. Dialogs whose content depends on the
	 * current file or position are removed before showDialog so that they are built again.
	 */
	static final int DIALOG_CHAPTER = 0;
	static final int DIALOG_EXIT = 1;
	static final int DIALOG_RESUME = 2;
	static final int DIALOG_MARKER_EDIT = 3;
	static final int DIALOG_ADD_MARKER = 4;
	static final int DIALOG_JUMP_MARKER = 5;
	static final int DIALOG_DELETE_MARKER = 6;
	static final int DIALOG_DELETE_ALL_MARKER = 7;
	static final int DIALOG_HELP = 8;
	static final int DIALOG_DELETE_RESUME = 9;
	static final int DIALOG_ADD_MEMO = 10;

	/**
	 * Timed UI work on the main thread, keyed by message.what: 1 hides the controls, 2 refreshes
	 * the position once a second, 3 repeats the section loop, 4 ends a frame step, and 5 takes one
	 * scrub step.
	 */
	private Handler handler = new Handler()
	{
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what) {
			case 1:
				// 操作パネルを隠す
				hideControls();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					hideSystemUi();
				}
				break;
			case 2:
				// 再生位置の表示を定期的に更新する
				{
					boolean controlsVisible = (controlLayout
							.getVisibility() == View.VISIBLE);
					// The refresh chain stops itself during a drag, when the controls are hidden,
					// or when the player is not playing. showControls, startPlayback and
					// onStopTrackingTouch send message 2 again to restart it.
					if (!seeking && controlsVisible && player != null
							&& player.isPlaying()) {
						refreshProgress();
						sendMessageDelayed(
								obtainMessage(2), 1000);
					}
				}
				break;
			case 3:
				// 区間ループ
				seekTo(loopStart, false);
				// Rearms with the section length. With loopStart 10000 and loopEnd 25000 the jump
				// back repeats every 15000 ms. clearLoop and toggleLoop remove message 3 to stop
				// it.
				sendMessageDelayed(obtainMessage(3),
						loopEnd - loopStart);
				break;
			case 4:
				// コマ送りの停止
				player.pause();
				playState = STATE_PAUSED;
				// Drops any further step-end messages, so quick repeated steps pause only once.
				removeMessages(4);
				break;
			case 5:
				// 早送り・巻き戻しの位置更新
				updateScrubPosition();
				// Removing pending 5s keeps repeated fast forward or rewind presses from starting
				// two scrub chains. Later steps come from onSeekComplete instead.
				removeMessages(5);
				break;
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void hideSystemUi() {
		// Low profile plus hidden navigation gives full-screen video. The first touch brings the
		// navigation bar back, and the listener installed below reacts to that.
		rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void installUiVisibilityListener() {
		// When the navigation bar becomes visible again during playback, the controls are shown
		// for three seconds as well.
		rootLayout
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							if (!browsing) {
								showControls(3000);
							}
						}
					}
				});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showSystemUi() {
		rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	/**
	 * ギャラリーを開く
	 */
	private void openGallery()
	{
		// Stops thumbnail work and clears its queue, then cancels any listing, because the list is
		// about to be refilled with gallery entries.
		cancelThumbnailTask(true);
		// Null marks gallery mode for the title, notifyFileChanged and the back key.
		currentDir = null;
		emptyView.setVisibility(View.GONE);
		if (listTask != null) {
			listTask.cancel(true);
			listTask = null;
		}
		if (scanTask != null) {
			scanTask.cancel(true);
			scanTask = null;
		}

		FileAdapter adapter = (FileAdapter) fileList.getAdapter();
		if (adapter != null) {
			adapter.clear();
		}

		// Starts the gallery scan into the emptied adapter. The task is kept in scanTask so the
		// next listing or a pause can cancel it.
		scanTask = new VideoScanTask(this);
		scanTask.execute();

		setWindowTitle(getString(R.string.gallery));
	}

	/**
	 * ファイルリストに戻る
	 */
	private void exitToList()
	{
		// Leaves playback and allows a resume point to be saved, unlike the error paths, which
		// pass true.
		returnToList(false);
	}

	/**
	 * アプリケーション設定画面
	 */
	private void openSettings()
	{
		Intent intent = new Intent(this, CarbunclePreference.class);
		startActivity(intent);
	}

	/**
	 * ヘルプ画面
	 */
	private void openHelp()
	{
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	/**
	 * 再生位置の表示を更新する
	 */
	private void refreshProgress()
	{
		// The seek bar maximum is the duration set in onPrepared, so progress is in milliseconds
		// just like the position.
		int position = player.getCurrentPosition();

		seekBar.setProgress(position);
		setCurrentTimeText(position);
	}

	private Dialog createChapterDialog()
	{
		// Stays null when no chapters are loaded, and onCreateDialog then returns null.
		AlertDialog dialog = null;

		if (chapters != null) {
			CharSequence[] labels = new CharSequence[chapters.length];

			int limit = chapters.length;
			for (int i = 0; i < limit; i++) {
				textBuilder.delete(0, textBuilder.length());
				// Pads indices below 10 with one space so one- and two-digit numbers line up, for
				// example " 3. [00:12:05] - title".
				if (i < 10) {
					textBuilder.append(' ');
				}
				textBuilder.append(i);
				textBuilder.append(". [");
				Chapter chapter = chapters[i];
				textBuilder.append(formatTime(chapter.time));
				textBuilder.append("] - ");
				textBuilder.append(chapter.title);
				labels[i] = textBuilder.toString();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(titleView.getText());
			builder.setItems(labels, new DialogInterface.OnClickListener() {
						// チャプターを選択した時の処理
						@Override
						public void onClick(DialogInterface dialog, int which) {
							seekToChapter(which);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// showChapterDialog paused playback, so cancel starts it again.
							// Choosing a chapter restarts it through seekToChapter.
							resumePlayback();
						}
					});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean processed = true;

					// Digit keys 0 to 9 jump straight to that chapter index. seekToChapter ignores
					// an index past the last chapter but still resumes playback.
					switch (keyCode) {
					case KeyEvent.KEYCODE_0:
					case KeyEvent.KEYCODE_NUMPAD_0:
						seekToChapter(0);
						dialog.dismiss();
						break;
					case KeyEvent.KEYCODE_1:
					case KeyEvent.KEYCODE_NUMPAD_1:
						seekToChapter(1);
						dialog.dismiss();
						break;
					case KeyEvent.KEYCODE_2:
					case KeyEvent.KEYCODE_NUMPAD_2:
						seekToChapter(2);
						dialog.dismiss();
						break;
					case KeyEvent.KEYCODE_3:
					case KeyEvent.KEYCODE_NUMPAD_3:
						seekToChapter(3);
						dialog.dismiss();
						break;
					case KeyEvent.KEYCODE_4:
					case KeyEvent.KEYCODE_NUMPAD_4:
						seekToChapter(4);
						dialog.dismiss();
						break;
					case KeyEvent.KEYCODE_5:
					case KeyEvent.KEYCODE_NUMPAD_5:
						seekToChapter(5);
						dialog.dismiss();
						break;
					case KeyEvent.KEYCODE_6:
					case KeyEvent.KEYCODE_NUMPAD_6:
						seekToChapter(6);
						dialog.dismiss();
						break;
					case KeyEvent.KEYCODE_7:
					case KeyEvent.KEYCODE_NUMPAD_7:
						seekToChapter(7);
						dialog.dismiss();
						break;
					case KeyEvent.KEYCODE_8:
					case KeyEvent.KEYCODE_NUMPAD_8:
						seekToChapter(8);
						dialog.dismiss();
						break;
					case KeyEvent.KEYCODE_9:
					case KeyEvent.KEYCODE_NUMPAD_9:
						seekToChapter(9);
						dialog.dismiss();
						break;
					default:
						processed = false;
						break;
					}

					return processed;
				}
			});

			dialog = builder.create();
		}

		return dialog;
	}

	/**
	 * 終了確認ダイアログを構築する。
	 *
     * @return 終了確認ダイアログ
	 */
	private Dialog createExitDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm_exit);
		builder.setMessage(R.string.is_exit);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);

		return builder.create();
	}

	/**
	 * Offers to jump to resumePosition. startPlayback opened the file paused and muted for this
	 * prompt, and any dismissal, yes or cancel, starts playback at full volume through
	 * resumePlayback.
	 */
	private Dialog createResumeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm_resume);
		String message = getString(R.string.is_resume, formatTime(resumePosition));
		builder.setMessage(message);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						seekTo(resumePosition, false);
					}
				});
		builder.setNegativeButton(R.string.cancel, null);

		Dialog dialog = builder.create();
		dialog.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				resumePlayback();
			}
		});
		return dialog;
	}

	/**
	 * The title shows the position at the moment the dialog is built. onMenuAction removes the
	 * dialog first, so each opening shows the current position.
	 */
	private Dialog createInsertMarkerDialog()
	{
		memoInput = new EditText(this);
		memoInput.setText(R.string.default_marker_name);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = getString(R.string.input_marker_name,
				formatTime(player.getCurrentPosition()));
		builder.setTitle(title);
		builder.setView(memoInput);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Exception ex = null;
				String message = null;
				// The position is read again at OK time. showMarkerMenu paused playback, so it
				// matches the title.
				int position = player.getCurrentPosition();

				MarkerDatabase markerDb = new MarkerDatabase();
				try {
					if (markerDb.open(selectedFile.getParentFile())) {
						String memo = memoInput.getText().toString();
						if (memo == null || memo.length() == 0) {
							memo = "";
						}
						// The last argument 1 stores a user marker. returnToList writes resume
						// points with 0.
						markerDb.addMarker(selectedFile.getName(), memo, position, 1);
					}
				}
				catch (Exception e) {
					ex = e;
				}
				// Closed whether or not the write failed.
				markerDb.close();

				if (ex == null) {
					message = getString(R.string.input_marker_done,
										formatTime(position));
				}
				else {
					textBuilder.delete(0, textBuilder.length());
					textBuilder.append(getString(R.string.error_input_marker));
					textBuilder.append(ex.getLocalizedMessage());
					message = textBuilder.toString();
				}

				// Errors stay on screen longer than the confirmation.
				showToast(message, (ex == null) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
			}
		});
		builder.setNegativeButton(R.string.cancel,
				null);

		Dialog dialog = builder.create();
		dialog.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				memoInput = null;
				resumePlayback();
			}
		});
		return dialog;
	}

	private Dialog createMemoDialog()
	{
		// Prefills the field with the stored memo. A missing memo or a read error leaves the field
		// empty.
		memoInput = new EditText(this);

		MarkerDatabase markerDb = new MarkerDatabase();
		try {
			if (markerDb.open(selectedFile.getParentFile())) {
				String memo = markerDb.getMemo(selectedFile.getName());
				if (memo != null && memo.length() > 0) {
					memoInput.setText(memo);
				}
			}
		}
		catch (Exception e) {
		}
		markerDb.close();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_add_memo);
		builder.setView(memoInput);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Exception ex = null;

				MarkerDatabase markerDb = new MarkerDatabase();
				try {
					if (markerDb.open(selectedFile.getParentFile())) {
						String memo = memoInput.getText().toString();
						if (memo == null || memo.length() == 0) {
							memo = "";
						}
						markerDb.setMemo(selectedFile.getName(), memo);
					}
				}
				catch (Exception e) {
					ex = e;
				}
				markerDb.close();

				if (ex != null) {
					textBuilder.delete(0, textBuilder.length());
					textBuilder.append(getString(R.string.error_input_memo));
					textBuilder.append(ex.getLocalizedMessage());
					showToast(textBuilder.toString(), Toast.LENGTH_LONG);
				}
				else {
					// Refreshes the row so its memo flag icon follows the change.
					refreshFileItem(selectedFile);
				}

			}
		});
		builder.setNegativeButton(R.string.cancel,
				null);

		Dialog dialog = builder.create();
		dialog.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				memoInput = null;
			}
		});
		return dialog;
	}

	private Dialog createMarkerMenuDialog()
	{
		// The label order must match the cases in onMenuAction: insert, jump, delete, delete all,
		// whole-file repeat, continue-next. The last two labels name what a tap will switch to.
		CharSequence[] labels = {
				getString(R.string.menu_insert_marker, formatTime(player.getCurrentPosition())),
				getString(R.string.menu_jump_marker),
				getString(R.string.menu_delete_marker),
				getString(R.string.menu_delete_all_marker),
				loopEnabled ? getString(R.string.disable_loop) : getString(R.string.enable_loop),
				continueNext ? getString(R.string.disable_continue) : getString(R.string.enable_continue) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.edit_marker);
		builder.setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onMenuAction(which);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resumePlayback();
			}
		});

		return builder.create();
	}

	/**
	 * Lists the markers of selectedFile as "label [hh:mm:ss]". When there are none or the database
	 * fails, it shows a toast, resumes playback if playing, and returns null.
	 */
	private Dialog createJumpMarkerDialog()
	{
		AlertDialog dialog = null;

		MarkerDatabase markerDb = new MarkerDatabase();
		try {
			if (markerDb.open(selectedFile.getParentFile())) {
				ArrayList<Bookmark> markers = markerDb.getBookmarks(selectedFile.getName());
				if (markers != null && markers.size() > 0) {
					int limit = markers.size();
					CharSequence[] labels = new CharSequence[limit];

					for (int i = 0; i < limit; i++) {
						Bookmark marker = markers.get(i);
						textBuilder.delete(0, textBuilder.length());
						textBuilder.append(marker.label);
						textBuilder.append(" [");
						textBuilder.append(formatTime(marker.position));
						textBuilder.append("]");
						labels[i] = textBuilder.toString();
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.jump_marker);
					builder.setItems(labels, new DialogInterface.OnClickListener() {
						// マーカーを選択した時の処理
						@Override
						public void onClick(DialogInterface dialog, int which) {
							jumpToMarker(which);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When opened from the list's context menu, nothing is playing, so
							// there is nothing to resume.
							if (!browsing) {
								resumePlayback();
							}
						}
					});
					dialog = builder.create();
				}
				markerDb.close();
			}
		}
		catch (Exception e) {
			markerDb.close();
		}

		if (dialog == null) {
			showToastResource(R.string.not_found_marker, Toast.LENGTH_LONG);
			if (!browsing) {
				resumePlayback();
			}
		}

		return dialog;
	}

	/**
	 * Same layout as the jump dialog, but a tap deletes the marker at that index, which
	 * deleteMarker looks up again by index.
	 */
	private Dialog createDeleteMarkerDialog()
	{
		AlertDialog dialog = null;

		MarkerDatabase markerDb = new MarkerDatabase();
		try {
			if (markerDb.open(selectedFile.getParentFile())) {
				ArrayList<Bookmark> markers = markerDb.getBookmarks(selectedFile.getName());
				if (markers != null && markers.size() > 0) {
					int limit = markers.size();
					CharSequence[] labels = new CharSequence[limit];

					for (int i = 0; i < limit; i++) {
						Bookmark marker = markers.get(i);
						textBuilder.delete(0, textBuilder.length());
						textBuilder.append(marker.label);
						textBuilder.append(" [");
						textBuilder.append(formatTime(marker.position));
						textBuilder.append("]");
						labels[i] = textBuilder.toString();
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.jump_marker);
					builder.setItems(labels, new DialogInterface.OnClickListener() {
						// マーカーを選択した時の処理
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteMarker(which);
							refreshFileItem(selectedFile);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!browsing) {
								resumePlayback();
							}
						}
					});
					dialog = builder.create();
				}
				markerDb.close();
			}
		}
		catch (Exception e) {
			markerDb.close();
		}

		if (dialog == null) {
			showToastResource(R.string.not_found_marker, Toast.LENGTH_LONG);
			if (!browsing) {
				resumePlayback();
			}
		}

		return dialog;
	}

	private Dialog createDeleteAllMarkersDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_all_marker);
		String message = getString(R.string.do_you_delete_all_marker,
				formatTime(resumePosition));
		builder.setMessage(message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears every bookmark of selectedFile, then refreshes its row even if the
				// database failed.
				MarkerDatabase markerDb = new MarkerDatabase();
				try {
					if (markerDb.open(selectedFile.getParentFile())) {
						markerDb.clearBookmarks(selectedFile.getName());
						markerDb.close();
					}
				}
				catch (Exception e) {}
				refreshFileItem(selectedFile);
				if (!browsing) {
					resumePlayback();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!browsing) {
					resumePlayback();
				}
			}
		});

		return builder.create();
	}

	/**
	 * Formats milliseconds as hh:mm:ss, truncating partial seconds. Hours do not wrap: 3725999
	 * gives 01:02:05 and 90000000 gives 25:00:00.
	 */
	public static String formatTime(int milliseconds)
	{
		int hour;
		int minute;
		int second;

		second = milliseconds / 1000;
		minute = second / 60;
		second %= 60;
		hour = minute / 60;
		minute %= 60;

		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	private void handleIntent(Intent intent)
	{
		// http and https addresses are streamed. A file address must name an existing regular
		// file, or the activity shows an error and finishes. Any other scheme, or none, means
		// normal browsing.
		String scheme = intent.getScheme();

		if (("http".equals(scheme)) || ("https".equals(scheme))) {
			externalIntent = true;
			playUri(intent.getData());
		}
		else if ("file".equals(scheme)) {
			externalIntent = true;

			Uri uri = intent.getData();

			// Only the path part of the address is used.
			File file = new File(uri.getPath());
			if (file.isFile() && file.exists()) {
				currentFile = file;
				openFile(file);
			}
			else {
				Toast.makeText(this, R.string.cannot_play_video, Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else {
			externalIntent = false;
		}
	}

	/**
	 * Streams an address. It clears per-file state, shows the player, prepares synchronously and
	 * starts at full volume. Any failure shows a toast and goes through returnToList, which
	 * finishes the activity for external launches.
	 */
	private void playUri(Uri uri)
	{
		cancelThumbnailTask(false);
		selectedFile = null;
		currentFile = null;
		chapters = null;
		videoWidth = 0;
		videoHeight = 0;

		removeDialog(DIALOG_CHAPTER);
		player.reset();
		titleView.setText(R.string.external_file_title);
		enterPlaybackMode();

		try {
			notSeekable = false;
			player.reset();

			player.setScreenOnWhilePlaying(true);
			player.setDataSource(this, uri);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			playbackSpeed = 1.0F;

			clearLoop();
			playState = STATE_PLAYING;

			player.prepare();
			player.start();
			showPlayingIcons();
			player.setVolume(1.0F, 1.0F);

			mediaLoaded = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setActionBarVisible(false);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				hideSystemUi();
			}

			browsing = false;
			// Starts the once-a-second position refresh. For local files startPlayback sends the
			// same message.
			handler.sendEmptyMessage(2);
		}
		catch (IllegalArgumentException e) {
			showToastResource(R.string.cannot_play_video, Toast.LENGTH_LONG);
			returnToList(true);
		}
		catch (IllegalStateException e) {
			showToastResource(R.string.cannot_play_video, Toast.LENGTH_LONG);
			returnToList(true);
		}
		catch (IOException e) {
			showToastResource(R.string.cannot_play_video, Toast.LENGTH_LONG);
			returnToList(true);
		}
	}

	/**
	 * Loads a local file and starts it muted, so nothing is heard before the optional pause or
	 * start seek. The volume goes back to full except when startPaused is set, and in that case
	 * resumePlayback restores it after the resume dialog.
	 */
	private void playPath(String path, boolean startPaused)
	{
		cancelThumbnailTask(false);

		try {
			notSeekable = false;
			player.reset();

			player.setScreenOnWhilePlaying(true);
			player.setDataSource(getBaseContext(), Uri.fromFile(new File(path)));
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			playbackSpeed = 1.0F;

			clearLoop();
			playState = STATE_PLAYING;

			player.prepare();
			player.setVolume(0.0F, 0.0F);
			player.start();
			showPlayingIcons();

			if (startPaused) {
				player.pause();
				playState = STATE_PAUSED;
			}
			else if (startPosition != 0) {
				seekTo(startPosition, false);
				player.setVolume(1.0F, 1.0F);
			}
			else {
				player.setVolume(1.0F, 1.0F);
			}

			mediaLoaded = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setActionBarVisible(false);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				hideSystemUi();
			}

			browsing = false;
		}
		catch (IllegalArgumentException e) {
			showToastResource(R.string.cannot_play_video, Toast.LENGTH_LONG);
			returnToList(true);
		}
		catch (IllegalStateException e) {
			showToastResource(R.string.cannot_play_video, Toast.LENGTH_LONG);
			returnToList(true);
		}
		catch (IOException e) {
			showToastResource(R.string.cannot_play_video, Toast.LENGTH_LONG);
			returnToList(true);
		}

	}

	/**
	 * Checks first that a resume point exists, meaning getMarkerPosition returns 0 or more.
	 * Without one it shows a toast, resumes playback if playing, and returns null instead of a
	 * dialog.
	 */
	private Dialog createDeleteResumeDialog()
	{
		boolean result = false;

		MarkerDatabase markerDb = new MarkerDatabase();
		try {
			if (markerDb.open(selectedFile.getParentFile())) {
				if (markerDb.getMarkerPosition(selectedFile.getName()) >= 0) {
					result = true;
				}
				markerDb.close();
			}
		}
		catch (Exception e) {
			markerDb.close();
		}

		if (!result) {
			showToastResource(R.string.not_found_resume, Toast.LENGTH_LONG);

			if (!browsing) {
				resumePlayback();
			}

			return null;
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.delete_resume);
			builder.setMessage(R.string.do_you_delete_resume);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MarkerDatabase markerDb = new MarkerDatabase();
							try {
								if (markerDb.open(selectedFile.getParentFile())) {
									markerDb.clearLastPositions(selectedFile.getName());
									markerDb.close();
								}
							}
							catch (Exception e) {}
							refreshFileItem(selectedFile);
							if (!browsing) {
								resumePlayback();
							}
						}
					});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!browsing) {
						resumePlayback();
					}
				}
			});

			return builder.create();
		}
	}

	private Dialog createHelpDialog()
	{
		// Loads the help page bundled in the app's assets. Dismissing the dialog resumes playback.
		WebView webView = new WebView(this);
		webView.loadUrl("file:///android_asset/index.html");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_help);
		builder.setView(webView);

		Dialog dialog = builder.create();
		dialog.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				resumePlayback();
			}
		});
		return dialog;
	}

	/**
	 * Icons while running: pause, and stop on the second button.
	 */
	private void showPlayingIcons()
	{
		playButton.setImageResource(R.drawable.ic_pause);
		stopButton.setImageResource(R.drawable.ic_stop);
	}

	/**
	 * Icons while paused: play, and frame step on the second button, because onStopButton steps
	 * one frame in the paused state.
	 */
	private void showPlayIcons()
	{
		playButton.setImageResource(R.drawable.ic_play);
		stopButton.setImageResource(R.drawable.ic_step);
	}

	/**
	 * Plays for one frame period and lets handler message 4 pause again. At 30 fps that is 1000 /
	 * 30 = 33 ms.
	 */
	private void stepFrame()
	{
		int length = 1000 / fps;
		player.start();
		handler.sendEmptyMessageDelayed(4, length);
	}

	/**
	 * Chapters are assumed to be in ascending time order. The label names the last chapter that
	 * starts at or before the position. For example, with chapters at 0 and 60000 and
	 * position 30000 the label reads "0. title [00:00:00 - 00:01:00]". The last chapter ends at
	 * the duration.
	 */
	private void updateChapterLabel()
	{
		chapterView.setText("");
		if (chapters != null && chapters.length > 0) {
			int position = player.getCurrentPosition();
			int limit = chapters.length;
			for (int i = limit - 1; i >= 0; i--) {
				int time = chapters[i].time;
				if (time <= position) {
					int endTime;
					if (i < limit - 1) {
						endTime = chapters[i + 1].time;
					}
					else {
						endTime = player.getDuration();
					}

					textBuilder.delete(0, textBuilder.length());
					textBuilder.append(i);
					textBuilder.append(". ");
					textBuilder.append(chapters[i].title);
					textBuilder.append(" [");
					textBuilder.append(formatTime(time));
					textBuilder.append(" - ");
					textBuilder.append(formatTime(endTime));
					textBuilder.append(']');
					chapterView.setText(textBuilder.toString());
					break;
				}
			}
		}
	}

	/**
	 * Every transport button restarts the three-second hide timer. Stop leaves that to
	 * onStopButton, which shows the controls only when it steps a frame.
	 */
	private void setupButtonListeners()
	{
		loopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLoop();
				showControls(3000);
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skipBackward();
				showControls(3000);
			}
		});
		rewindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fastRewind();
				showControls(3000);
			}
		});
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayPause();
				showControls(3000);
			}
		});
		fastForwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fastForward();
				showControls(3000);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skipForward();
				showControls(3000);
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStopButton();
			}
		});
		screenAdjustButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cycleScreenAdjust();
				showControls(3000);
			}
		});
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
	}

	/**
	 * Clears only a finished section, one whose end is set. A loop whose start is recorded but
	 * whose end is pending survives a skip, so the next loop press still sets its end.
	 */
	private void clearLoopIfSet()
	{
		if (loopActive && loopEnd != 0) {
			loopActive = false;
			loopEnd = 0;
			loopStart = 0;
			handler.removeMessages(3);
		}
	}

	/**
	 * Clears unconditionally and cancels the pending loop jump. Every action that moves the
	 * position in a new way calls it.
	 */
	private void clearLoop()
	{
		loopActive = false;
		loopEnd = 0;
		loopStart = 0;
		handler.removeMessages(3);
	}

	/**
	 * Computes the scrub target from elapsed uptime. For example, starting at 60000 ms at speed 8,
	 * 500 ms later the target is 60000 + 4000 = 64000. Each seek ends in onSeekComplete, which
	 * calls back here while the speed is not 1.0, so the seeks chain one after another.
	 */
	private void updateScrubPosition()
	{
		long position;

		if (playbackSpeed == 1.0f) {
			return;
		}

		if (playbackSpeed < 0.0f) {
			position = (long)((SystemClock.uptimeMillis() - speedStartTime)
								* playbackSpeed) + speedStartPosition;
			// Reaching the start or the end sets the speed back to 1.0. That ends the seek chain,
			// because onSeekComplete only continues it while the speed is not 1.0. At the start
			// playback goes on as normal play.
			if (position <= 0) {
				togglePlayPause(); // from STATE_REW: normal play, as the play button gives
				seekTo(0, false);
			}
			else {
				seekTo((int)position, false);
			}
		}
		else if (playbackSpeed > 1.0f) {
			position = (long)((SystemClock.uptimeMillis() - speedStartTime)
								* playbackSpeed) + speedStartPosition;
			// Passing the end stops one millisecond short of the duration and returns to normal
			// speed, which ends the chain.
			if (position >= player.getDuration()) {
				playbackSpeed = 1.0f;
				seekTo(player.getDuration() - 1, false);
			}
			else {
				seekTo((int)position, false);
			}
		}
	}

	private void returnToMovie()
	{
		// Works only after some file has been loaded. reloadCurrent restarts that file at its
		// current position.
		if (mediaLoaded) {
			enterPlaybackMode();
			reloadCurrent();
		}
	}

	private void enterPlaybackMode()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			hideSystemUi();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setActionBarVisible(false);
		}
		fileListLayout.setVisibility(View.GONE);
		showPlayingIcons();
	}

	private void setWindowTitle(String title)
	{
		setTitle(title);
	}

	/**
	 * Switches back to the list. Unless noRecord is set and while resume is on, it saves the
	 * position as a resume marker, but only between 3 s in and 3 s before the end. For a 600000 ms
	 * video, positions 3001 to 596999 are saved.
	 */
	private void returnToList(boolean noRecord)
	{
		if (externalIntent) {
			finish();
			return;
		}

		browsing = true;

		// Playback is paused, not stopped, so returnToMovie can continue it.
		if (player.isPlaying()) {
			player.pause();
			showPlayIcons();
		}

		if (!noRecord && resumeEnabled) {
			int position = player.getCurrentPosition();
			int duration = player.getDuration();

			if (position > 3000 && (position < duration - 3000)) {
				MarkerDatabase markerDb = new MarkerDatabase();
				try {
					// Streams have no currentFile, so nothing is saved for them.
					if (currentFile != null && markerDb.open(currentFile.getParentFile())) {
						markerDb.addMarker(currentFile.getName(), "resume", position, 0);
						markerDb.close();
					}
				}
				catch (Exception e) {}
			}
		}

		hideControls();
		controlLayout.setVisibility(View.GONE);

		if (currentFile != null) {
			refreshFileItem(currentFile);
		}

		fileListLayout.setVisibility(View.VISIBLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setActionBarVisible(true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			showSystemUi();
		}

		fileListLayout.requestFocus();

		// Restarts thumbnail loading for paths still queued, since none are handed out during
		// playback.
		startThumbnailTask();
	}

	/**
	 * For mkv, webm, mp4 and m4v, chapters load in the background and playback starts from
	 * onChaptersLoaded. Other files start at once.
	 */
	private void openFile(File file)
	{
		boolean chapterAccepted = false;

		cancelThumbnailTask(false);

		chapters = null;
		videoWidth = 0;
		videoHeight = 0;

		removeDialog(DIALOG_CHAPTER);

		if (file.isFile()) {
			String name = file.getName();
			int extIndex = name.lastIndexOf('.');
			int length = name.length();

			// Requires a dot followed by at least one character, so names such as "movie." or
			// names with no dot skip the chapter check.
			if (extIndex >= 0 && (extIndex + 1 < length)) {
				String ext = name.substring(extIndex + 1, length);
				ext = ext.toLowerCase();

				if ("mkv".equals(ext)
						|| "webm".equals(ext)
						|| "mp4".equals(ext)
						|| "m4v".equals(ext)) {
					if (chapterLoadTask != null) {
						// A loader still running for an earlier file is cancelled, so only the
						// latest file starts playback from onChaptersLoaded.
						chapterLoadTask.cancel(true);
					}
					chapterLoadTask = new ChapterLoadTask(this);
					chapterLoadTask.execute(file);
					chapterAccepted = true;
				}
			}
		}

		// The player is reset at once in both cases, so the previous file stops while chapters
		// load.
		player.reset();
		enterPlaybackMode();
		if (!chapterAccepted) {
			startPlayback(file);
		}
	}

	private void setCurrentTimeText(int position)
	{
		int seconds = position / 1000;
		int minutes = seconds / 60;
		seconds %= 60;
		int hour = minutes / 60;
		minutes %= 60;

		currentTimeView.setText(String.format("%02d:%02d:%02d", hour, minutes, seconds));
	}

	/**
	 * Jumps ahead from any state except a frame step and returns to normal play at full volume.
	 * Without chapters it moves 15 s, stopping one millisecond before the end.
	 */
	void skipForward()
	{
		switch (playState) {
		case STATE_PLAYING:
		case STATE_PAUSED:
		case STATE_FF:
		case STATE_REW:
			break;
		default:
			return;
		}

		if (!player.isPlaying()) {
			player.start();
		}
		player.setVolume(1.0f, 1.0f);
		playbackSpeed = 1.0f;
		playState = STATE_PLAYING;
		clearLoopIfSet();
		showPlayingIcons();

		if (chapters == null) {
			int position = player.getCurrentPosition() + 15000;
			if (position >= player.getDuration()) {
				seekTo(player.getDuration() - 1, false);
			}
			else {
				seekTo(position, false);
			}
		}
		else {
			boolean seeked = false;
			// With chapters, it takes the first one starting more than 3 s after the current
			// position, moved back by seekOffset but not below 0. At 58500 with chapters at 0,
			// 60000 and 120000 the threshold is 61500, so it goes to 120000, or 119000 with the
			// offset. So a chapter just reached is passed over.
			int target = player.getCurrentPosition() + 3000;
			for (Chapter chapter : chapters) {
				if (chapter.time > target) {
					target = chapter.time - seekOffset;
					seekTo(target < 0 ? 0 : target, true);
					seeked = true;
					break;
				}
			}

			// When no later chapter exists, it goes to one millisecond before the end.
			if (!seeked) {
				seekTo(player.getDuration() - 1, false);
			}
		}
	}

	/**
	 * Fixed 15-second jump that ignores chapters. Numpad 9 and the mouse wheel use it.
	 */
	void seekForward()
	{
		switch (playState) {
		case STATE_PLAYING:
		case STATE_PAUSED:
		case STATE_FF:
		case STATE_REW:
			break;
		default:
			return;
		}

		if (!player.isPlaying()) {
			player.start();
		}
		player.setVolume(1.0f, 1.0f);
		playbackSpeed = 1.0f;
		playState = STATE_PLAYING;
		clearLoopIfSet();
		showPlayingIcons();

		int position = player.getCurrentPosition() + 15000;
		if (position >= player.getDuration()) {
			seekTo(player.getDuration() - 1, false);
		}
		else {
			seekTo(position, false);
		}
	}

	/**
	 * Each press doubles the reverse speed: -4, -8, -16, -32, -64, then back to -4. A first press
	 * from any other speed starts at -4. The player keeps running muted while handler message 5
	 * and onSeekComplete move the position back step by step.
	 */
	void fastRewind()
	{
		switch (playState) {
		case STATE_PLAYING:
		case STATE_PAUSED:
		case STATE_FF:
		case STATE_REW:
			break;
		default:
			return;
		}

		clearLoop();
		playState = STATE_REW;

		if (!player.isPlaying()) {
			player.start();
		}

		if (playbackSpeed > -4.0F) {
			playbackSpeed = -4.0F;
		}
		else {
			playbackSpeed *= 2;
		}

		if (playbackSpeed < -64.0F) {
			playbackSpeed = -4.0F;
		}

		// New anchor for updateScrubPosition on every press, so a speed change continues from
		// where the scrub is now.
		speedStartTime = SystemClock.uptimeMillis();
		speedStartPosition = player.getCurrentPosition();
		player.setVolume(0.0f, 0.0f);

		handler.sendEmptyMessage(5);

		// Shows the speed, for example "x-8.0".
		textBuilder.delete(0, textBuilder.length());
		textBuilder.append('x');
		textBuilder.append(playbackSpeed);
		showToast(textBuilder.toString(), Toast.LENGTH_SHORT);

		// The play icon signals that the play button returns to normal speed.
		playButton.setImageResource(R.drawable.ic_play);
		stopButton.setImageResource(R.drawable.ic_stop);
	}

	/**
	 * Mirror of fastRewind going forward: 4, 8, 16, 32, 64, then back to 4. Any speed below 4
	 * restarts at 4.
	 */
	void fastForward()
	{
		switch (playState) {
		case STATE_PLAYING:
		case STATE_PAUSED:
		case STATE_FF:
		case STATE_REW:
			break;
		default:
			return;
		}

		clearLoop();
		playState = STATE_FF;

		if (!player.isPlaying()) {
			player.start();
		}

		if (playbackSpeed < 4.0F) {
			playbackSpeed = 4.0F;
		}
		else {
			playbackSpeed *= 2;
		}

		if (playbackSpeed > 64.0F) {
			playbackSpeed = 4.0F;
		}

		speedStartTime = SystemClock.uptimeMillis();
		speedStartPosition = player.getCurrentPosition();
		player.setVolume(0.0f, 0.0f);

		handler.sendEmptyMessage(5);

		textBuilder.delete(0, textBuilder.length());
		textBuilder.append('x');
		textBuilder.append(playbackSpeed);
		showToast(textBuilder.toString(), Toast.LENGTH_SHORT);

		playButton.setImageResource(R.drawable.ic_play);
		stopButton.setImageResource(R.drawable.ic_stop);
	}

	/**
	 * Prepares the current file again at the position it had reached. returnToMovie uses it, and
	 * so does onResume before Ice Cream Sandwich.
	 */
	void reloadCurrent()
	{
		if (player != null && currentFile != null) {
			startPosition = player.getCurrentPosition();
			playPath(currentFile.getAbsolutePath(), false);
		}
	}

	/**
	 * Three-press cycle of the section loop. Every press also returns to normal play at full
	 * volume from any state except a frame step.
	 */
	void toggleLoop()
	{
		int position;

		switch (playState) {
		case STATE_PLAYING:
		case STATE_PAUSED:
		case STATE_FF:
		case STATE_REW:
			break;
		default:
			return;
		}

		playState = STATE_PLAYING;

		if (!player.isPlaying()) {
			player.start();
		}

		player.setVolume(1.0f, 1.0f);
		playbackSpeed = 1.0f;
		showPlayingIcons();

		if (!loopActive) {
			loopStart = player.getCurrentPosition();
			loopEnd = 0;
			showToastResource(R.string.set_loop_start_point, Toast.LENGTH_SHORT);
			loopActive = true;
		}
		else if (loopEnd == 0) {
			position = player.getCurrentPosition();
			// An end before the start swaps the two, so the delay below stays positive.
			loopEnd = Math.max(position, loopStart);
			loopStart = Math.min(position, loopStart);
			// Playback starts over at the section start right away, and message 3 repeats the jump
			// after each pass.
			seekTo(loopStart, false);

			handler.sendEmptyMessageDelayed(3, loopEnd - loopStart);
			showToastResource(R.string.set_loop_end_point, Toast.LENGTH_SHORT);
		}
		else {
			loopActive = false;
			loopEnd = 0;
			loopStart = 0;
			handler.removeMessages(3);
			showToastResource(R.string.clear_loop, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Pauses and drops any loop before showing the dialog. The dialog is kept until openFile or
	 * playUri removes it, so its list belongs to the current file.
	 */
	void showChapterDialog()
	{
		if (playState == STATE_STEP) {
			return;
		}

		pausePlayback();
		clearLoop();
		showDialog(DIALOG_CHAPTER);
	}

	void showChapterReadError()
	{
		showToastResource(R.string.error_chater_read, Toast.LENGTH_SHORT);
	}

	/**
	 * 現在のディレクトリの項目の状態を読み込み直す。
	 */
	void reloadFileFlags()
	{
		// Skipped when the folder has no marker database yet. Read errors are ignored.
		if (currentDir != null && MarkerDatabase.hasMarkerDatabase(currentDir.getAbsoluteFile())) {
			try {
				MarkerDatabase markerDb = new MarkerDatabase();
				if (markerDb.open(currentDir)) {
					markerDb.loadAllFlags(fileFlags);
					markerDb.close();
				}
			}
			catch (Exception ex) {
			}
		}
	}

	void clearFileFlags()
	{
		fileFlags.clear();
	}

	public void onPlaybackStopped()
	{
	}

	/**
	 * Changes the music stream by one step against the sign of y, because screen y grows downward:
	 * a negative value raises, anything else lowers, clamped to 0 and the stream maximum. onFling
	 * passes the vertical velocity, so an upward fling raises the volume.
	 */
	void adjustVolume(float y)
	{
		AudioManager manager;
		int volume;
		int limit;

		manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);

		if (y < 0) {
			limit = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			volume++;
			if (volume > limit) {
				volume = limit;
			}

			manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
		else {
			volume--;
			if (volume < 0) {
				volume = 0;
			}

			manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}

		showToast(getString(R.string.volume_value, volume), Toast.LENGTH_SHORT);
	}

	/**
	 * Stores a size given from outside this class. Zero values fall back to the player's own size
	 * in the layout code.
	 */
	public void setVideoSize(int width, int height)
	{
		videoWidth = width;
		videoHeight = height;
	}

	/**
	 * Pads the video again only when the area grew in some direction, and only on Ice Cream
	 * Sandwich or later.
	 */
	void updateVideoLayout(int width, int height, int oldWidth, int oldHeight)
	{
		int videoW;
		int videoH;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}

		if (width > oldWidth || height > oldHeight) {
			if (videoContainer != null && player != null) {
				videoH = videoHeight;
				if (videoH == 0) {
					videoH = player.getVideoHeight();
				}
				videoW = videoWidth;
				if (videoW == 0) {
					videoW = player.getVideoWidth();
				}

				applyAspectPadding(videoContainer, videoW, videoH);
			}
		}
	}

	void seekTo(int msec, boolean close)
	{
		player.seekTo(msec);
	}

	/**
	 * Mouse hover in the bottom quarter shows the controls. On a layout 1080 pixels high that
	 * means y above 810.
	 */
	void showControlsNearBottom(MotionEvent event)
	{
		if (browsing) {
			return;
		}

		float y = event.getY();
		int height = rootLayout.getHeight();

		if (y > height - (height / 4)) {
			showControls(3000);
		}
	}

	/**
	 * Pads the video container to letterbox or pillarbox a target shape. Type 1 removes the
	 * padding to fill the area, types 2 to 4 use 16:9, 4:3 and 5:4, and any other type uses the
	 * video's own pixel size as the shape.
	 */
	protected void applyAspectPadding(FrameLayout layout, int videoW, int videoH)
	{
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;

		if (videoW == 0 || videoH == 0) {
			return;
		}

		int tempW = videoW;
		int tempH = videoH;
		switch (screenAdjustType) {
		case 1:
			layout.setPadding(0, 0, 0, 0);
			return;
		case 2:
			tempW = 16;
			tempH = 9;
			break;
		case 3:
			tempW = 4;
			tempH = 3;
			break;
		case 4:
			tempW = 5;
			tempH = 4;
			break;
		}

		int width = rootLayout.getWidth();
		int height = rootLayout.getHeight();
		// A width exactly equal to the shape's, which can only happen with the raw pixel size,
		// needs bars only above and below.
		if (width == tempW && height >= tempH) {
			top = (height - tempH) / 2;
			bottom = height - tempH - top;
			layout.setPadding(left, top, right, bottom);
			return;
		}
		if (width >= tempW && height == tempH) {
			left = (width - tempW) / 2;
			right = width - tempW - left;
			layout.setPadding(left, top, right, bottom);
			return;
		}
		if (width >= tempW && height >= tempH) {
			// The shape fits in both directions. For 1920x1200 with 16:9, 1200 * 16 / 9 = 2133 is
			// over 1920, so the picture is 1920 * 9 / 16 = 1080 high with 60 pixels above and 60
			// below.
			if (((height * tempW) / tempH) > width) {
				bottom = (width * tempH / tempW);
				top = (height - bottom) / 2;
				bottom = height - bottom - top;

				layout.setPadding(left, top, right, bottom);
				return;
			}
			// Otherwise pillarbox. A 1920x1080 area with 4:3 gives a picture 1440 wide with 240
			// pixels on each side.
			right = (tempW * height / tempH);
			left = (width - right) / 2;
			right = width - right - left;

			layout.setPadding(left, top, right, bottom);
			return;
		}
		// The raw pixel shape is larger than the area in some direction. Width and height ratios
		// are compared in 16.16 fixed point to choose letterbox or pillarbox.
		if ((width << 16) / tempW < (height << 16) / tempH) {
			bottom = (width * tempH / tempW);
			top = (height - bottom) / 2;
			bottom = height - bottom - top;

			layout.setPadding(left, top, right, bottom);
			return;
		}

		right = (tempW * height / tempH);
		left = (width - right) / 2;
		right = width - right - left;

		layout.setPadding(left, top, right, bottom);
	}

	/**
	 * 指定されたファイルをサムネイル読み込みのキューに追加する。
	 *
	 * キューに空きが存在しない場合は何もしない。
	 *
	 * @param file
	 *            キューに追加するファイル
	 */
	public void queueThumbnail(File file)
	{
		// Nothing is queued when thumbnails are off in settings.
		if (showThumbnails && (thumbnailQueue.remainingCapacity() > 0)) {
			thumbnailQueue.add(file.getAbsolutePath());
		}
	}

	/**
	 * 指定されたディレクトリ内のファイルの状態を更新する。
	 *
	 * @param path
	 *            変更されたファイルのパス
	 */
	public void notifyFileChanged(String path)
	{
		if (browsing) {
			if (currentDir != null) {
				// The parent is the text before the last slash. A path with no slash, or only a
				// leading one, is ignored.
				int index = path.lastIndexOf('/');
				if (index <= 0) {
					return;
				}

				String parentPath = path.substring(0, index);
				if (!parentPath.equals(currentDir.getAbsolutePath())) {
					return;
				}

				FileAdapter adapter = (FileAdapter) fileList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				// In the gallery, entries come from many folders, so any change refreshes the
				// list.
				FileAdapter adapter = (FileAdapter) fileList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reuses the current Toast, so a new message replaces the visible one.
	 */
	void showToast(String string, int duration)
	{
		if (toast != null) {
			toast.setText(string);
			toast.setDuration(duration);
		}
		else {
			toast = Toast.makeText(this, string, duration);
		}
		toast.show();
	}

	/**
	 * 読み込み中を示すインジケータを表示・非表示する。
	 *
	 * @param show
	 *            表示する場合は true、非表示にする場合は false
	 */
	void setLoading(boolean show)
	{
		setProgressBarIndeterminateVisibility(show);
	}

	/**
	 * チャプター情報読み込み完了を通知する。
	 *
	 * @param chapters
	 *            読み込んだチャプター情報の配列
	 * @param file
	 *            チャプターを読み込んだファイル
	 */
	public void onChaptersLoaded(Chapter[] chapters, File file)
	{
		this.chapters = chapters;

		// chapters may be null or empty here, and startPlayback handles both.
		startPlayback(file);
	}

	/**
	 * 指定されたファイル名に対応する値を取得する。
	 *
	 * 値を持っていない場合はゼロを返す。
	 *
	 * @param name
	 *            ファイル名
	 * @return 保持している値
	 */
	public int getFileFlags(String name)
	{
		Integer flags = fileFlags.get(name);

		return (flags != null) ? flags : 0;
	}

	void openMarketPage()
	{
		Uri uri = Uri.parse("market://details?id=com.example.carbuncleex");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * Indices follow the labels in createMarkerMenuDialog. The insert, jump and delete dialogs are
	 * removed first, so they are rebuilt with the current position and the current marker list.
	 */
	void onMenuAction(int menuId)
	{
		switch (menuId) {
		case 0:
			removeDialog(DIALOG_ADD_MARKER);
			showDialog(DIALOG_ADD_MARKER);
			break;
		case 1:
			removeDialog(DIALOG_JUMP_MARKER);
			showDialog(DIALOG_JUMP_MARKER);
			break;
		case 2:
			removeDialog(DIALOG_DELETE_MARKER);
			showDialog(DIALOG_DELETE_MARKER);
			break;
		case 3:
			showDialog(DIALOG_DELETE_ALL_MARKER);
			break;
		case 4:
			// The new setting is written at once, so onStart reads the same value back on the next
			// start.
			loopEnabled = !loopEnabled;
			{
				SharedPreferences settings;
				SharedPreferences.Editor editor;

				settings = PreferenceManager.getDefaultSharedPreferences(this);
				editor = settings.edit();
				editor.putBoolean("is_loop_key", loopEnabled);
				editor.commit();
			}
			resumePlayback();
			break;
		case 5:
			continueNext = !continueNext;
			{
				SharedPreferences settings;
				SharedPreferences.Editor editor;

				settings = PreferenceManager.getDefaultSharedPreferences(this);
				editor = settings.edit();
				editor.putBoolean("is_continue_next_movie_key", continueNext);
				editor.commit();
			}
			resumePlayback();
			break;
		default:
			resumePlayback();
			break;
		}
	}

	/**
	 * Same reuse as showToast, taking a string resource.
	 */
	void showToastResource(int resId, int duration)
	{
		if (toast != null) {
			toast.setText(resId);
			toast.setDuration(duration);
		}
		else {
			toast = Toast.makeText(this, resId, duration);
		}
		toast.show();
	}

	/**
	 * 一覧表示に指定されたファイルを追加する。
	 *
	 * 表示された順で追加されるように挿入位置を検索して追加する。
	 */
	void insertIntoList(File file)
	{
		FileAdapter adapter = (FileAdapter) fileList.getAdapter();
		if (adapter != null) {
			int size = adapter.getCount();
			if (size > 0) {
				Comparator<File> comparator = FileComparators.getComparator(sortMode);

				int low = 0;
				int high = size - 1;
				int mid = 0;
				// Binary search with the current sort comparator. An equal entry puts the new file
				// right after it. For names a, c, e and new d: mid 1 (c) gives low 2, mid 2 (e)
				// gives high 1, the loop ends with mid 2, and d sorts before e, so d goes in at
				// index 2.
				while (low <= high) {
					mid = (low + high) >>> 1;
					File entry = adapter.getItem(mid);
					int compare = comparator.compare(file, entry);
					if (compare > 0) {
						low = mid + 1;
					}
					else if (compare < 0) {
						high = mid - 1;
					}
					else {
						adapter.insert(file, mid + 1);
						return;
					}
				}

				// After the loop, mid is the last entry probed, and the new file goes on whichever
				// side of it the order requires.
				if (comparator.compare(file, adapter.getItem(mid)) < 0) {
					adapter.insert(file, mid);
				}
				else {
					adapter.insert(file, mid + 1);
				}
			}
			else {
				adapter.add(file);
			}
		}
	}

	/**
	 * サムネイル取得タスクをキャンセルする。
	 *
	 * @param cancelThumbnail
	 *            サムネイル取得のキューをクリアする場合は true、クリアしない場合は
	 *            false
	 */
	void cancelThumbnailTask(boolean cancelThumbnail)
	{
		if (thumbnailTask != null) {
			thumbnailTask.cancel(true);
			thumbnailTask = null;
			// The queue is cleared only when a task was running.
			if (cancelThumbnail) {
				thumbnailQueue.clear();
			}
		}
	}

	/**
	 * サムネイル取得待ちの項目を非ブロッキングで取り出す。
	 *
	 * @return 項目が存在する場合はパスを、存在しない場合は null
	 */
	public String pollThumbnail()
	{
		// Hands out nothing during playback.
		if (!browsing) {
			return null;
		}
		else {
			try {
				return thumbnailQueue.poll(0, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e) {
				return null;
			}
		}
	}

	/**
	 * Reads the marker list again and takes the entry at the dialog index. During playback it
	 * seeks there. From the list it opens the file starting at the marker position.
	 */
	void jumpToMarker(int index)
	{
		MarkerDatabase markerDb = new MarkerDatabase();
		try {
			if (markerDb.open(selectedFile.getParentFile())) {
				ArrayList<Bookmark> markers = markerDb.getBookmarks(selectedFile.getName());
				Bookmark marker = markers.get(index);
				if (!browsing) {
					seekTo(marker.position, false);
				}
				else {
					startPosition = marker.position;
					openFile(selectedFile);
				}

				markerDb.close();
			}
		}
		catch (Exception e) {}
		if (!browsing) {
			resumePlayback();
		}
	}

	/**
	 * Cancels thumbnails, clearing their queue, and any running listing, empties the list, then
	 * lists the new folder in the background. A null folder leaves the list empty.
	 */
	void listDirectory(File directory)
	{
		cancelThumbnailTask(true);

		currentDir = directory;
		emptyView.setVisibility(View.GONE);

		if (listTask != null) {
			listTask.cancel(true);
			listTask = null;
		}
		if (scanTask != null) {
			scanTask.cancel(true);
			scanTask = null;
		}

		FileAdapter adapter = (FileAdapter) fileList.getAdapter();
		if (adapter != null) {
			adapter.clear();
		}

		if (directory != null) {
			listTask = new FileScanTask(this);
			listTask.execute(directory.getPath());

			setWindowTitle(directory.getAbsolutePath());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void setActionBarVisible(boolean visible)
	{
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (visible) {
				actionBar.show();
			}
			else {
				actionBar.hide();
			}
		}
	}

	/**
	 * サムネイル読み込みタスクが完了したことを通知する。
	 */
	public void clearThumbnailTask()
	{
		thumbnailTask = null;
	}

	/**
	 * Takes the entry at the dialog index and removes it by its position.
	 */
	void deleteMarker(int index)
	{
		MarkerDatabase markerDb = new MarkerDatabase();
		try {
			if (markerDb.open(selectedFile.getParentFile())) {
				ArrayList<Bookmark> markers = markerDb.getBookmarks(selectedFile.getName());
				Bookmark marker = markers.get(index);
				markerDb.removeBookmark(selectedFile.getName(), marker.position);
				markerDb.close();
			}
		}
		catch (Exception e) {}
		if (!browsing) {
			resumePlayback();
		}
	}

	/**
	 * Remembers the folder for the next start, sets the title and the first chapter name, then
	 * looks for a saved resume point. It looks only when resume is on and no start position was
	 * requested. When a point is found, the file starts paused and the resume dialog asks whether
	 * to jump.
	 */
	void startPlayback(File file)
	{
		boolean startPaused = false;

		if (currentDir != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("key_last_execute_path", currentDir.getAbsolutePath());
			editor.commit();
		}

		titleView.setText(file.getName());

		if (chapters == null) {
			chapterView.setText("");
		}
		else if (chapters.length > 0) {
			chapterView.setText(chapters[0].title);
		}
		else {
			chapterView.setText("");
		}

		updateScreenAdjustIcon();

		if (resumeEnabled && (startPosition == 0)) {
			File dir = file.getParentFile();
			if (MarkerDatabase.hasMarkerDatabase(dir)) {
				MarkerDatabase markerDb = new MarkerDatabase();
				if (markerDb.open(dir)) {
					int position = markerDb.getMarkerPosition(file.getName());
					if (position > 0) {
						startPaused = true;
						resumePosition = position;
						removeDialog(DIALOG_RESUME);
						showDialog(DIALOG_RESUME);
					}
					markerDb.close();
				}
			}
		}

		playPath(file.getAbsolutePath(), startPaused);
		currentFile = file;

		// Starts the once-a-second position refresh, which runs while the controls are visible and
		// the player plays.
		handler.sendEmptyMessage(2);
	}

	/**
	 * During playback, keys are handled before any view sees them. down is true only for the first
	 * press, so holding a key does not repeat the action, yet every matched event is consumed.
	 * While browsing, everything goes to normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (browsing) {
			return super.dispatchKeyEvent(event);
		}

		int code = event.getKeyCode();
		int mask = event.getMetaState();
		boolean down = (event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN);

		if (code == KeyEvent.KEYCODE_HEADSETHOOK
				|| code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| code == KeyEvent.KEYCODE_SPACE
				|| code == KeyEvent.KEYCODE_NUMPAD_ENTER
				|| code == KeyEvent.KEYCODE_NUMPAD_5
				|| code == KeyEvent.KEYCODE_ENTER) {
			if (down) {
				togglePlayPause();
				showControls(3000);
				if (playButton != null) {
					playButton.requestFocus();
				}
			}
			return true;
		}

		if (code == KeyEvent.KEYCODE_MEDIA_PLAY) {
			if (down && !player.isPlaying()) {
				resumePlayback();
				showControls(3000);
				if (playButton != null) {
					playButton.requestFocus();
				}
			}
			return true;
		}

		// No down check here. The first event sets browsing, so the rest of the same press goes to
		// normal dispatch through the test at the top.
		if (code == KeyEvent.KEYCODE_MEDIA_STOP
				|| code == KeyEvent.KEYCODE_BACK
				|| code == KeyEvent.KEYCODE_NUMPAD_0) {
			stopPlayback();
			return true;
		}

		if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (down && player.isPlaying()) {
				pausePlayback();
				showControls(3000);
				if (playButton != null) {
					playButton.requestFocus();
				}
			}
			return true;
		}

		// Volume keys skip this block and go to default dispatch, so the system changes the
		// volume.
		if (code != KeyEvent.KEYCODE_VOLUME_UP
				&& code != KeyEvent.KEYCODE_VOLUME_DOWN
				&& code != KeyEvent.KEYCODE_VOLUME_MUTE) {
			if ((code == KeyEvent.KEYCODE_MENU
					|| code == KeyEvent.KEYCODE_NUMPAD_DOT)) {
				if (down) {
					hideControls();
				}
				return true;
			}

			// Ctrl+Shift+F
			if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
					|| code == KeyEvent.KEYCODE_DPAD_RIGHT
					|| code == KeyEvent.KEYCODE_NUMPAD_6
					|| ((mask & KeyEvent.META_CTRL_ON) != 0
							&& (mask & KeyEvent.META_SHIFT_ON) != 0
						&& code == KeyEvent.KEYCODE_F)) {
				if (down) {
					fastForward();
					showControls(3000);
					if (fastForwardButton != null) {
						fastForwardButton.requestFocus();
					}
				}
				return true;
			}

			// Ctrl+Shift+B
			if (code == KeyEvent.KEYCODE_MEDIA_REWIND
					|| code == KeyEvent.KEYCODE_DPAD_LEFT
					|| code == KeyEvent.KEYCODE_NUMPAD_4
					|| ((mask & KeyEvent.META_CTRL_ON) != 0
							&& (mask & KeyEvent.META_SHIFT_ON) != 0
					&& code == KeyEvent.KEYCODE_B)) {
				if (down) {
					fastRewind();
					showControls(3000);
					if (rewindButton != null) {
						rewindButton.requestFocus();
					}
				}
				return true;
			}

			if (code == KeyEvent.KEYCODE_MEDIA_NEXT
					|| code == KeyEvent.KEYCODE_DPAD_DOWN
					|| code == KeyEvent.KEYCODE_NUMPAD_3) {
				if (down) {
					skipForward();
					showControls(3000);
					if (nextButton != null) {
						nextButton.requestFocus();
					}
				}
				return true;
			}

			if (code == KeyEvent.KEYCODE_MEDIA_PREVIOUS
					|| code == KeyEvent.KEYCODE_DPAD_UP
					|| code == KeyEvent.KEYCODE_NUMPAD_1) {
				if (down) {
					skipBackward();
					showControls(3000);
					if (prevButton != null) {
						prevButton.requestFocus();
					}
				}
				return true;
			}

			if (code == KeyEvent.KEYCODE_L
					|| code == KeyEvent.KEYCODE_NUMPAD_DIVIDE) {
				if (down) {
					toggleLoop();
					showControls(3000);
					if (loopButton != null) {
						loopButton.requestFocus();
					}
				}
				return true;
			}

			if (code == KeyEvent.KEYCODE_TAB
					|| code == KeyEvent.KEYCODE_NUMPAD_ADD) {
				if (down) {
					stepFrame();
					showControls(3000);
					if (stopButton != null) {
						stopButton.requestFocus();
					}
				}
				return true;
			}

			if (code == KeyEvent.KEYCODE_F1
					|| code == KeyEvent.KEYCODE_NUMPAD_SUBTRACT) {
				if (down) {
					showHelpDialog();
				}
				return true;
			}

			if (code == KeyEvent.KEYCODE_NUMPAD_7) {
				if (down) {
					seekBackward();
					showControls(3000);
				}
				return true;
			}

			if (code == KeyEvent.KEYCODE_NUMPAD_9) {
				if (down) {
					seekForward();
					showControls(3000);
				}
				return true;
			}

			if (code == KeyEvent.KEYCODE_NUMPAD_MULTIPLY) {
				if (down) {
					cycleScreenAdjust();
					showControls(3000);
				}
				return true;
			}

			if (code == KeyEvent.KEYCODE_NUMPAD_8) {
				if (down) {
					adjustVolume(-1.0f);
				}
				return true;
			}

			if (code == KeyEvent.KEYCODE_NUMPAD_2) {
				if (down) {
					adjustVolume(1.0f);
				}
				return true;
			}

			// Forward delete opens the chapter list only when chapters exist.
			if (code == KeyEvent.KEYCODE_FORWARD_DEL) {
				if (down && hasChapters()) {
					showChapterDialog();
				}
				return true;
			}

			// Num lock passes through without showing the controls. Any other unhandled key shows
			// them before normal dispatch.
			if (code == KeyEvent.KEYCODE_NUM_LOCK) {
				return super.dispatchKeyEvent(event);
			}
			else {
				showControls(3000);
				return super.dispatchKeyEvent(event);
			}
		}

		return super.dispatchKeyEvent(event);
	}

	void startThumbnailTask()
	{
		// 現在実行されていない、かつ取得の必要な項目が存在する場合のみ処理を開始する
		if (thumbnailTask == null
				&& thumbnailQueue.size() > 0) {
			thumbnailTask = new SearchTask(this);
			thumbnailTask.execute();
		}
	}

	/**
	 * Returns to normal play at full volume first, so choosing a chapter during a scrub also ends
	 * the scrub.
	 */
	public void seekToChapter(int index)
	{
		if (!player.isPlaying()) {
			player.start();
		}
		player.setVolume(1.0f, 1.0f);
		playbackSpeed = 1.0f;
		playState = STATE_PLAYING;
		showPlayingIcons();
		clearLoop();

		if (chapters != null && index < chapters.length) {
			seekTo(chapters[index].time, true);
		}
	}

	/**
	 * 指定された項目の表示を更新する。
	 *
	 * @param file
	 *            表示を更新する項目
	 */
	void refreshFileItem(File file)
	{
		File dir = file.getParentFile();
		// Re-reads the flags for this one file, and only if its folder has a database. Errors keep
		// the old flags.
		if (MarkerDatabase.hasMarkerDatabase(dir.getAbsoluteFile())) {
			try {
				MarkerDatabase markerDb = new MarkerDatabase();
				if (markerDb.open(dir)) {
					markerDb.updateFlags(fileFlags, file.getName());
					markerDb.close();
				}
			}
			catch (Exception ex) {
			}
		}

		ListAdapter adapter = fileList.getAdapter();
		if (adapter != null) {
			((FileAdapter)adapter).notifyDataSetChanged();
		}
	}

	public HashSet<String> getVideoExtensions()
	{
		return videoExtensions;
	}

	/**
	 * Shows the overlay, updates the chapter label and restarts the position refresh. A non-zero
	 * timeout replaces any pending hide, while zero leaves the current timer. onStartTrackingTouch
	 * passes 3600000, one hour, so the bar stays up during a drag.
	 */
	void showControls(int timeoutMilliseconds)
	{
		if (browsing) {
			return;
		}

		if (controlLayout.getVisibility() != View.VISIBLE) {
			controlLayout.setVisibility(View.VISIBLE);
		}
		updateChapterLabel();
		handler.sendEmptyMessage(2);

		Message message = handler.obtainMessage(1);
		if (timeoutMilliseconds != 0) {
			handler.removeMessages(1);
			handler.sendMessageDelayed(message, timeoutMilliseconds);
		}
	}

	/**
	 * Read-only storage also counts as mounted.
	 */
	boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	boolean mntExists()
	{
		return mntDir.exists();
	}

	/**
	 * ファイルリストの構築が完了したことを通知する。
	 */
	void onListLoaded()
	{
		listTask = null;
		scanTask = null;

		FileAdapter adapter = (FileAdapter) fileList.getAdapter();
		boolean hasItems = ((adapter != null) && (adapter.getCount() > 0));

		if (hasItems) {
			emptyView.setVisibility(View.GONE);
			int count = adapter.getCount();

			// Selects the folder that the back key just left, if it is among the new entries.
			if (pendingSelectName != null) {
				for (int i = 0; i < count; i++) {
					File file = adapter.getItem(i);
					if (pendingSelectName.equals(file.getName())) {
						fileList.setSelectionFromTop(i, 0);
						break;
					}
				}
				pendingSelectName = null;
			}

			// Title is the folder path, or the gallery name, followed by " : " and the entry
			// count.
			if (currentDir != null) {
				textBuilder.delete(0, textBuilder.length());
				textBuilder.append(currentDir.getAbsolutePath());
				textBuilder.append(" : ").append(count);
				setWindowTitle(textBuilder.toString());
			}
			else {
				textBuilder.delete(0, textBuilder.length());
				textBuilder.append(getString(R.string.gallery));
				textBuilder.append(" : ").append(count);
				setWindowTitle(textBuilder.toString());
			}

			fileList.requestFocus();
			startThumbnailTask();
		}
		else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Not during a frame step or an external launch, since markers are stored next to a local
	 * file. Pauses, drops the loop and points selectedFile at the playing file, then builds the
	 * menu again so its labels show the current position and settings.
	 */
	void showMarkerMenu()
	{
		if (playState == STATE_STEP) {
			return;
		}

		if (externalIntent) {
			return;
		}

		pausePlayback();
		clearLoop();
		selectedFile = currentFile;
		removeDialog(DIALOG_MARKER_EDIT);
		showDialog(DIALOG_MARKER_EDIT);
	}

	/**
	 * Type 0 and any unknown value show the normal icon.
	 */
	void updateScreenAdjustIcon()
	{
		switch (screenAdjustType) {
		case 1:
			screenAdjustButton.setImageResource(R.drawable.ic_screen_fit);
			break;
		case 2:
			screenAdjustButton.setImageResource(R.drawable.ic_screen_16_9);
			break;
		case 3:
			screenAdjustButton.setImageResource(R.drawable.ic_screen_4_3);
			break;
		case 4:
			screenAdjustButton.setImageResource(R.drawable.ic_screen_5_4);
			break;
		default:
			screenAdjustButton.setImageResource(R.drawable.ic_screen_normal);
			break;
		}
	}

	/**
	 * Cycles through 0 to 4 and back to 0. The choice is stored as a string because onStart parses
	 * it from a string preference, and the video is padded again at once.
	 */
	void cycleScreenAdjust()
	{
		screenAdjustType++;
		if (screenAdjustType > 4) {
			screenAdjustType = 0;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("adjust_type_key", String.valueOf(screenAdjustType));
		editor.commit();

		if (videoContainer != null && player != null) {
			int videoH;
			int videoW;
			videoH = videoHeight;
			if (videoH == 0) {
				videoH = player.getVideoHeight();
			}
			videoW = videoWidth;
			if (videoW == 0) {
				videoW = player.getVideoWidth();
			}

			applyAspectPadding(videoContainer, videoW, videoH);
		}

		updateScreenAdjustIcon();
	}

	/**
	 * 現在選択しているファイルをお気に入りに追加する
	 */
	void toggleStar()
	{
		// The database toggles the star, so calling this again removes it.
		Exception e = null;
		MarkerDatabase markerDb = new MarkerDatabase();
		try {
			if (markerDb.open(selectedFile.getParentFile())) {
				markerDb.toggleStar(selectedFile.getName());
				markerDb.close();
			}
		}
		catch (Exception ex) {
			e = ex;
			markerDb.close();
		}
		if (e != null) {
			textBuilder.delete(0, textBuilder.length());
			textBuilder.append(getString(R.string.error_add_start));
			textBuilder.append(e.getLocalizedMessage());
			showToast(textBuilder.toString(), Toast.LENGTH_LONG);
		}
	}

	void deleteMemo()
	{
		Exception e = null;
		MarkerDatabase markerDb = new MarkerDatabase();
		try {
			if (markerDb.open(selectedFile.getParentFile())) {
				markerDb.clearMemo(selectedFile.getName());
				markerDb.close();
			}
		}
		catch (Exception ex) {
			e = ex;
			markerDb.close();
		}
		if (e != null) {
			textBuilder.delete(0, textBuilder.length());
			textBuilder.append(getString(R.string.error_del_memo));
			textBuilder.append(e.getLocalizedMessage());
			showToast(textBuilder.toString(), Toast.LENGTH_LONG);
		}
	}

	/**
	 * The help dialog is built once and reused. Its dismissal resumes playback.
	 */
	void showHelpDialog()
	{
		pausePlayback();
		showDialog(DIALOG_HELP);
	}

	/**
	 * Whole-file repeat takes precedence over continue-next. The next file wraps from the last
	 * entry to the first video, past the folders. External launches always go to returnToList,
	 * which ends the activity.
	 */
	@Override
	public void onCompletion(MediaPlayer player)
	{
		if (!externalIntent) {
			FileAdapter adapter = (FileAdapter) fileList.getAdapter();
			if (loopEnabled) {
				seekTo(0, false);
				resumePlayback();
				return;
			}
			else if (continueNext && currentFile != null && adapter != null) {
				int count = adapter.getCount();
				for (int i = 0; i < count; i++) {
					if (adapter.getItem(i).equals(currentFile)) {
						i++;
						if (i >= count) {
							i = 0;
							// A file follows these folders, because the current file is in the
							// list, so the loop stops on a file.
							while (adapter.getItem(i).isDirectory()) {
								i++;
							}
						}
						// Zero lets the next file offer its own resume point.
						startPosition = 0;
						openFile(adapter.getItem(i));
						return;
					}
				}
			}
		}

		returnToList(true);
		onPlaybackStopped();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Every action works on selectedFile, which onCreateContextMenu set for the pressed file row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean processed = true;

		switch (item.getItemId()) {
		case R.id.menu_star:
			toggleStar();
			refreshFileItem(selectedFile);
			break;
		case R.id.menu_add_memo:
			// Removed first so the memo field shows this file's memo.
			removeDialog(DIALOG_ADD_MEMO);
			showDialog(DIALOG_ADD_MEMO);
			break;
		case R.id.menu_del_memo:
			deleteMemo();
			refreshFileItem(selectedFile);
			break;
		case R.id.menu_jump_marker:
			removeDialog(DIALOG_JUMP_MARKER);
			showDialog(DIALOG_JUMP_MARKER);
			break;
		case R.id.menu_delete_marker:
			removeDialog(DIALOG_DELETE_MARKER);
			showDialog(DIALOG_DELETE_MARKER);
			break;
		case R.id.menu_delete_all_marker:
			showDialog(DIALOG_DELETE_ALL_MARKER);
			break;
		case R.id.menu_delete_resume:
			removeDialog(DIALOG_DELETE_RESUME);
			showDialog(DIALOG_DELETE_RESUME);
			break;
		default:
			processed = false;
			break;
		}

		return processed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// サムネイル読み込みのキュー（最大3000件）
		thumbnailQueue = new ArrayBlockingQueue<String>(3000);
		ThumbnailHelper.init(this);

		fileFlags = new HashMap<String, Integer>();
		textBuilder = new StringBuilder();

		// Window features must be requested before setContentView, which comes below.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mntDir = new File("/mnt");
		rootDir = new File("/");
		sdCardDir = Environment.getExternalStorageDirectory();
		storagePath = sdCardDir.getAbsolutePath();

		FileComparators.reset();

		ThumbnailHelper.cacheDir = null;

		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		videoExtensions = new HashSet<String>();
		videoExtensions.add("avi");
		videoExtensions.add("m4v");
		videoExtensions.add("mkv");
		videoExtensions.add("mov");
		videoExtensions.add("mp4");
		videoExtensions.add("mpg");
		videoExtensions.add("webm");
		videoExtensions.add("wmv");
		videoExtensions.add("flv");

		sortMode = 0;
		gestureDetector = new GestureDetector(this, this);
		fps = 30;
		seeking = false;

		videoContainer = findViewById(R.id.video_view);
		rootLayout = findViewById(R.id.root_layout);
		installUiVisibilityListener();

		videoSurface = findViewById(R.id.video);
		SurfaceHolder holder = videoSurface.getHolder();
		// Push-buffer surfaces are needed for video output on old platform versions.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);

		// One player serves every file. It is reset and reused for each load and released in
		// onDestroy.
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnPreparedListener(this);
		player.setOnSeekCompleteListener(this);

		controlLayout = findViewById(R.id.video_control);
		controlPanel = findViewById(R.id.video_controll_panel);
		controlPanel.setBackgroundColor(0xD0000000);
		controlLayout.setVisibility(View.GONE);

		currentTimeView = findViewById(R.id.current_time_view);
		totalTimeView = findViewById(R.id.total_time_view);

		seekBar = findViewById(R.id.video_seek_bar);
		seekBar.setOnSeekBarChangeListener(this);
		// Tapping either time label opens the marker menu.
		currentTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMarkerMenu();
			}
		});
		totalTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMarkerMenu();
			}
		});

		loopButton = findViewById(R.id.loop_button);
		prevButton = findViewById(R.id.prev_button);
		rewindButton = findViewById(R.id.rewind_button);
		playButton = findViewById(R.id.play_button);
		fastForwardButton = findViewById(R.id.ff_button);
		nextButton = findViewById(R.id.next_button);
		stopButton = findViewById(R.id.stop_button);
		screenAdjustButton = findViewById(R.id.screen_adjust);
		helpButton = findViewById(R.id.help_button);
		setupButtonListeners();

		titleView = findViewById(R.id.video_title);
		chapterView = findViewById(R.id.video_chapter);
		chapterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChapterDialog();
			}
		});

		// Starts in browse mode with no media, no loop and no pending positions.
		rootPrefix = null;
		pendingSelectName = null;
		browsing = true;
		mediaLoaded = false;

		speedStartPosition = 0;
		speedStartTime = 0;
		loopStart = loopEnd = 0;
		startPosition = resumePosition = 0;

		notSeekable = false;
		externalIntent = false;

		fileListLayout = findViewById(R.id.file_list_layout);
		fileListLayout.setBackgroundColor(0xD0000000);

		fileList = findViewById(android.R.id.list);
		fileList.setScrollingCacheEnabled(false);
		fileList.setFocusable(true);
		fileList.setFocusableInTouchMode(true);

		ArrayList<File> arrayList = new ArrayList<File>(512);
		// ファイルリストの表示用
		FileAdapter fileAdapter = new FileAdapter(this, R.layout.file_list_row, arrayList);

		fileList.setAdapter(fileAdapter);
		fileList.setVerticalScrollBarEnabled(true);
		fileList.setOnItemClickListener(this);
		registerForContextMenu(fileList);

		emptyView = findViewById(android.R.id.empty);
		emptyView.setVisibility(View.GONE);

		rootButton = findViewById(R.id.root_button);
		mntButton = findViewById(R.id.mnt_button);
		sdButton = findViewById(R.id.sd_button);
		galleryButton = findViewById(R.id.gallery_button);

		mntAvailable = mntExists();
		boolean sdAvailable = isStorageMounted();

		if (mntAvailable) {
			mntButton.setEnabled(true);
		}
		else {
			mntButton.setEnabled(false);
		}

		if (sdAvailable) {
			sdButton.setEnabled(true);
		}
		else {
			sdButton.setEnabled(false);
		}

		// Each storage button sets rootPrefix, so the back key stops at that button's top folder.
		// The SD button's enabled state is refreshed from the mount state on these clicks.
		rootButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootPrefix = "/";
				currentDir = rootDir;
				sdButton.setEnabled(isStorageMounted());
				listDirectory(currentDir);
			}
		});
		mntButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mntAvailable) {
					rootPrefix = "/mnt";
					currentDir = mntDir;
					sdButton.setEnabled(isStorageMounted());
					listDirectory(currentDir);
				}
			}
		});
		sdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isStorageMounted()) {
					currentDir = sdCardDir;
					rootPrefix = storagePath;
					listDirectory(currentDir);
				}
				else {
					sdButton.setEnabled(false);
				}
			}
		});
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootPrefix = "gallery://";
				currentDir = null;
				openGallery();
			}
		});

		// Default start folder: external storage when mounted, else the root.
		if (sdAvailable) {
			currentDir = sdCardDir;
			rootPrefix = storagePath;
		}
		else {
			rootPrefix = "/";
			currentDir = rootDir;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A folder remembered from the last playback replaces the default if it still exists, and
		// rootPrefix follows the area it lies in.
		String path = settings.getString("key_last_execute_path", currentDir.getAbsolutePath());
		File dir = new File(path);
		if (dir.exists() && dir.isDirectory()) {
			currentDir = dir;

			if (path.startsWith(storagePath)) {
				rootPrefix = storagePath;
			}
			else if (path.startsWith("/mnt")) {
				rootPrefix = "/mnt";
			}
			else {
				rootPrefix = "/";
			}
		}

		setProgressBarIndeterminateVisibility(false);

		// An external launch is handled before listing, so externalIntent is known below and no
		// list is built for it.
		handleIntent(getIntent());

		// M以上の場合はパーミッションチェック
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// ストレージへの書き込み、読み込みが可能か確認
			int read = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
			int write = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// Listing starts only when both storage permissions are granted. Otherwise it
			// continues in onRequestPermissionsResult after the user answers.
			if (read == PackageManager.PERMISSION_GRANTED
					&& write == PackageManager.PERMISSION_GRANTED) {
				if (!externalIntent) {
					if (currentDir != null) {
						listTask = new FileScanTask(this);
						listTask.execute(currentDir.getPath());

						setWindowTitle(currentDir.getAbsolutePath());
					}

					fileList.requestFocus();
				}
			}
			else {
				// 不可の場合はユーザーに許可をもらう。これはonRequestPermissionsResult()でハンドリングする
				ActivityCompat.requestPermissions(
						this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE },
						1);
			}
		}
		else {
			if (!externalIntent) {
				if (currentDir != null) {
					listTask = new FileScanTask(this);
					listTask.execute(currentDir.getPath());

					setWindowTitle(currentDir.getAbsolutePath());
				}

				fileList.requestFocus();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only file rows get the menu. Folders, positions out of range and a missing menu info
		// fall back to the default menu.
		if (menuInfo != null) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;

			FileAdapter adapter = (FileAdapter) fileList.getAdapter();
			if (adapter != null && position < adapter.getCount()) {
				File item = adapter.getItem(position);
				if (item.isFile()) {
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.contextmenu, menu);
					selectedFile = item;
				}
				else {
					super.onCreateContextMenu(menu, v, menuInfo);
				}
			}
			else {
				super.onCreateContextMenu(menu, v, menuInfo);
			}
		}
		else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * Called by showDialog the first time an id is shown after creation or after removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_CHAPTER:
			return createChapterDialog();
		case DIALOG_EXIT:
			return createExitDialog();
		case DIALOG_RESUME:
			return createResumeDialog();
		case DIALOG_ADD_MARKER:
			return createInsertMarkerDialog();
		case DIALOG_MARKER_EDIT:
			return createMarkerMenuDialog();
		case DIALOG_ADD_MEMO:
			return createMemoDialog();
		case DIALOG_JUMP_MARKER:
			return createJumpMarkerDialog();
		case DIALOG_DELETE_MARKER:
			return createDeleteMarkerDialog();
		case DIALOG_DELETE_ALL_MARKER:
			return createDeleteAllMarkersDialog();
		case DIALOG_DELETE_RESUME:
			return createDeleteResumeDialog();
		case DIALOG_HELP:
			return createHelpDialog();
		}

		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The player is released and cleared once the activity ends.
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	/**
	 * Builds "reason(detail)" from the what and extra codes, showing unknown extras as numbers,
	 * then leaves playback. Returning false makes the player also call onCompletion.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		String extraMessage;
		String whatMessage;

		switch (extra)
		{
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			extraMessage = getString(R.string.error_time_out);
			break;
		case MediaPlayer.MEDIA_ERROR_IO:
			extraMessage = getString(R.string.error_io);
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			extraMessage = getString(R.string.error_malformed);
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			extraMessage = getString(R.string.error_unsuppored);
			break;
		default:
			extraMessage = String.valueOf(extra);
		}

		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			whatMessage = getString(R.string.error_server);
			break;
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			whatMessage = getString(R.string.error_not_valid_for_progressive_playback);
			break;
		default:
			whatMessage = getString(R.string.error_unknown);
		}

		textBuilder.delete(0, textBuilder.length());
		textBuilder.append(whatMessage);
		textBuilder.append('(');
		textBuilder.append(extraMessage);
		textBuilder.append(')');

		showToast(textBuilder.toString(), Toast.LENGTH_LONG);
		onPlaybackError();

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		if (browsing) {
			return false;
		}

		// Horizontal flings skip: left goes back, right goes forward. Vertical flings change the
		// volume by one step.
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			if (velocityX < 0) {
				skipBackward();
			}
			else {
				skipForward();
			}
		}
		else {
			adjustVolume(velocityY);
		}

		return true;
	}

	/**
	 * Handles pointer devices only. During playback each wheel notch seeks 15 s in its direction.
	 * While browsing, the event goes to the list to scroll it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		int source = event.getSource();
		if ((source & InputDevice.SOURCE_CLASS_POINTER) == 0) {
			return super.onGenericMotionEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_HOVER_MOVE:
			showControlsNearBottom(event);
			break;
		case MotionEvent.ACTION_SCROLL:
			float y = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			if (!browsing) {
				if (y < 0) {
					seekBackward();
				}
				else if (y > 0) {
					seekForward();
				}
			}
			else if (fileList != null) {
				fileList.onGenericMotionEvent(event);
			}
			// Scroll events are consumed in both modes.
			return true;
		default:
			break;
		}

		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra)
	{
		switch (what) {
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				notSeekable = true;
				break;
		}
		return false;
	}

	/**
	 * Folders open in the list. Files play from the beginning, or offer their resume point.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
	{
		pendingSelectName = null;

		FileAdapter itemAdapter = (FileAdapter) fileList.getAdapter();
		if (itemAdapter != null) {
			File item = itemAdapter.getItem(position);
			if (item.isDirectory()) {
				listDirectory(item);
			}
			else {
				startPosition = 0;
				openFile(item);
			}
		}
	}

	/**
	 * Back reaches here only while browsing, because dispatchKeyEvent takes it during playback. It
	 * climbs one folder and selects the one left until currentDir equals rootPrefix. At that top,
	 * or in the gallery, it asks to exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean processed = true;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			if (fileListLayout.getVisibility() == View.VISIBLE) {
				if (currentDir != null
						&& !rootPrefix.equals(currentDir.getAbsolutePath())) {
					File parentDir = currentDir.getParentFile();
					pendingSelectName = currentDir.getName();
					listDirectory(parentDir);
				}
				else {
					showDialog(DIALOG_EXIT);
				}
			}
			else {
				exitToList();
			}
			break;
		default:
			processed = super.onKeyDown(keyCode, event);
			break;
		}

		return processed;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Cleared first so that only this intent decides whether the launch is external.
		externalIntent = false;
		handleIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_exit:
			finish();
			break;
		case R.id.menu_list_top:
			fileList.setSelectionFromTop(0, 0);
			fileList.requestFocus();
		break;

		case R.id.menu_returnmovie:
			returnToMovie();
			break;
		case R.id.menu_settings:
			openSettings();
			break;

		case R.id.menu_sort_filenameasc:
			// The list is sorted again only when the mode changes. Later inserts keep the order
			// through insertIntoList.
			if (sortMode != 0) {
				sortMode = 0;
				FileAdapter adapter = (FileAdapter) fileList.getAdapter();
				if (adapter != null) {
					adapter.sort(FileComparators.getComparator(sortMode));
				}
			}
			break;
		case R.id.menu_sort_filenamedesc:
			if (sortMode != 1) {
				sortMode = 1;
				FileAdapter adapter = (FileAdapter) fileList.getAdapter();
				if (adapter != null) {
					adapter.sort(FileComparators.getComparator(sortMode));
				}
			}
			break;
		case R.id.menu_sort_filetimeasc:
			if (sortMode != 2) {
				sortMode = 2;
				FileAdapter adapter = (FileAdapter) fileList.getAdapter();
				if (adapter != null) {
					adapter.sort(FileComparators.getComparator(sortMode));
				}
			}
			break;
		case R.id.menu_sort_filetimedesc:
			if (sortMode != 3) {
				sortMode = 3;
				FileAdapter adapter = (FileAdapter) fileList.getAdapter();
				if (adapter != null) {
					adapter.sort(FileComparators.getComparator(sortMode));
				}
			}
			break;
		case R.id.menu_sort_filesizeasc:
			if (sortMode != 4) {
				sortMode = 4;
				FileAdapter adapter = (FileAdapter) fileList.getAdapter();
				if (adapter != null) {
					adapter.sort(FileComparators.getComparator(sortMode));
				}
			}
			break;
		case R.id.menu_sort_filesizedesc:
			if (sortMode != 5) {
				sortMode = 5;
				FileAdapter adapter = (FileAdapter) fileList.getAdapter();
				if (adapter != null) {
					adapter.sort(FileComparators.getComparator(sortMode));
				}
			}
			break;
		case R.id.menu_help:
			openHelp();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Drops the toast and stops background listing, gallery and thumbnail work. During playback, a
	 * local file, or any source on Ice Cream Sandwich and later, is just paused. A stream on an
	 * older version finishes the activity.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		toast = null;
		if (listTask != null) {
			listTask.cancel(true);
		}
		if (scanTask != null) {
			scanTask.cancel(true);
			scanTask = null;
		}
		if (thumbnailTask != null) {
			thumbnailTask.cancel(true);
			thumbnailTask = null;
		}

		if (!browsing) {
			if (currentFile != null
					|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
				pausePlayback();
			}
			else {
				finish();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Return-to-movie is offered only once some media has loaded.
		MenuItem menuItem = menu.findItem(R.id.menu_returnmovie);
		if (menuItem != null) {
			menuItem.setEnabled(mediaLoaded);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		// 再生前のムービーのパディングをリセットする。
		videoContainer.setPadding(0, 0, 0, 0);

		// The seek bar range becomes the duration in milliseconds, and both time labels are
		// filled.
		int duration = player.getDuration();
		seekBar.setMax(duration);

		int seconds = duration / 1000;
		int minutes = seconds / 60;
		seconds %= 60;
		int hour = minutes / 60;
		minutes %= 60;
		totalTimeView.setText(String.format("%02d:%02d:%02d", hour, minutes, seconds));
		int position = player.getCurrentPosition();
		seekBar.setProgress(position);
		seconds = position / 1000;
		minutes = seconds / 60;
		seconds %= 60;
		hour = minutes / 60;
		minutes %= 60;
		currentTimeView.setText(String.format("%02d:%02d:%02d", hour, minutes, seconds));
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		// Only drags by the user seek. Progress set by refreshProgress is ignored here.
		if (fromUser) {
			seekTo(progress, false);
			setCurrentTimeText(progress);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// requestPermissionsの結果がこのメソッドに送られる
		// ユーザーの許可プロセスの結果を見ながら処理を行う
		switch (requestCode) {
		// Only the first result is checked, and it belongs to the write permission, which is
		// requested first.
		case 1:
			// アプリに対するユーザーからのファイルの読み書きが許可された場合は、
			// 内部のSDカードからファイル内容を読みファイルリストを構築する
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (!externalIntent) {
					if (currentDir != null) {
						listTask = new FileScanTask(this);
						listTask.execute(currentDir.getPath());

						setWindowTitle(currentDir.getAbsolutePath());
					}

					fileList.requestFocus();
				}
			}
			break;
		}
	}

	@Override
	protected void onResume()
	{
		boolean existsDb;
		ListAdapter adapter;

		super.onResume();

		// Reads the thumbnail and database location settings on every return, for example from the
		// settings screen.
		if (!externalIntent) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			showThumbnails = pref.getBoolean("is_show_thumnail_key", false);
			boolean saveDbOnSd = pref.getBoolean("save_db_to_sd_key", false);
			// Keeps the databases under the app's files folder on external storage instead of
			// beside the videos.
			if (saveDbOnSd) {
				textBuilder.delete(0, textBuilder.length());
				textBuilder.append(storagePath);
				textBuilder.append("/Android/data/");
				textBuilder.append(getPackageName());
				textBuilder.append("/files/.db");
				existsDb = MarkerDatabase.setBasePath(textBuilder.toString());
			}
			else {
				existsDb = MarkerDatabase.setBasePath(null);
			}

			// When setBasePath returns false, the flag cache is rebuilt for the current folder.
			// The list is redrawn either way.
			if (browsing) {
				if (!existsDb) {
					clearFileFlags();
					reloadFileFlags();
				}

				adapter = fileList.getAdapter();
				if (adapter != null) {
					((FileAdapter) adapter).notifyDataSetChanged();
				}
			}
			else {
				// During playback, Ice Cream Sandwich and later simply resume. Older versions
				// prepare the file again at its position.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					resumePlayback();
				}
				else {
					reloadCurrent();
				}
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return false;
	}

	/**
	 * Continues the scrub chain while the speed is not 1.0. At normal speed it updates the chapter
	 * label for the new position.
	 */
	@Override
	public void onSeekComplete(MediaPlayer player)
	{
		if (playbackSpeed != 1.0f) {
			updateScrubPosition();
		}
		else {
			updateChapterLabel();
		}
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	/**
	 * Settings are read again each time the activity becomes visible, so changes made on the
	 * settings screen apply on return. fps and the adjust type are stored as strings.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		fps = Integer.valueOf(pref.getString("fps_key", "30"));
		resumeEnabled = pref.getBoolean("use_resume_key", false);
		if (pref.getBoolean("use_seek_offset_key", false)) {
			seekOffset = 1000;
		}
		else {
			seekOffset = 0;
		}

		screenAdjustType = Integer.valueOf(pref.getString("adjust_type_key", "0"));
		loopEnabled = pref.getBoolean("is_loop_key", false);
		continueNext = pref.getBoolean("is_continue_next_movie_key", false);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Background work stops whenever the activity is no longer visible.
		if (listTask != null) {
			listTask.cancel(true);
		}
		if (scanTask != null) {
			scanTask.cancel(true);
			scanTask = null;
		}
		if (thumbnailTask != null) {
			thumbnailTask.cancel(true);
			thumbnailTask = null;
		}
	}

	/**
	 * Ends any scrub and section loop and halts the refresh chain, so the refresh does not move
	 * the thumb during the drag.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{
		showControls(3600000);
		clearLoop();

		player.setVolume(1.0f, 1.0f);
		playbackSpeed = 1.0f;
		playState = STATE_PLAYING;
		seeking = true;

		handler.removeMessages(2);
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar)
	{
		// After the drag, it seeks to the released position and restarts the three-second hide
		// timer and the refresh chain.
		seeking = false;
		int progress = bar.getProgress();
		seekTo(progress, false);
		setCurrentTimeText(progress);

		showControls(3000);
		handler.sendEmptyMessage(2);
	}

	/**
	 * Stops the refresh chain along with hiding, since nothing is on screen to update.
	 */
	void hideControls()
	{
		handler.removeMessages(2);
		if (controlLayout.getVisibility() == View.VISIBLE) {
			controlLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Taps that the gesture detector does not take toggle the overlay. An up event above the panel
	 * while the controls show hides them, and any other up event shows them for three seconds.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean processed = true;

		if (browsing) {
			processed = super.onTouchEvent(event);
		}
		else if (!gestureDetector.onTouchEvent(event)) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int y = (int)event.getY();
				if (controlLayout.getVisibility() == View.VISIBLE
						&& y < controlPanel.getTop()) {
					hideControls();
				}
				else {
					showControls(3000);
				}
			}

			processed = super.onTouchEvent(event);
		}

		return processed;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		if (!browsing) {
			showControls(3000);
		}
		return false;
	}

	/**
	 * An empty chapter array still counts as having chapters.
	 */
	boolean hasChapters()
	{
		return (chapters != null);
	}

	/**
	 * From fast forward or rewind it returns to normal play without calling start, because the
	 * player keeps running during a scrub. A frame step ignores it.
	 */
	void togglePlayPause()
	{
		switch (playState) {
		case STATE_PLAYING:
			player.pause();
			player.setVolume(1.0f, 1.0f);
			playbackSpeed = 1.0f;
			playState = STATE_PAUSED;
			showPlayIcons();
			break;
		case STATE_PAUSED:
			player.start();
			player.setVolume(1.0f, 1.0f);
			playbackSpeed = 1.0f;
			playState = STATE_PLAYING;
			showPlayingIcons();
			break;
		case STATE_FF:
		case STATE_REW:
			player.setVolume(1.0f, 1.0f);
			playbackSpeed = 1.0f;
			playState = STATE_PLAYING;
			showPlayingIcons();
			break;
		default:
			break;
		}
	}

	/**
	 * While running, stop leaves to the list. While paused, the same button steps one frame.
	 */
	void onStopButton()
	{
		switch (playState) {
		case STATE_PLAYING:
		case STATE_FF:
		case STATE_REW:
			stopPlayback();
			break;
		case STATE_PAUSED:
			showPlayIcons();

			player.setVolume(1.0f, 1.0f);
			playbackSpeed = 1.0f;
			playState = STATE_STEP;
			stepFrame();
			showControls(3000);
			break;
		default:
			break;
		}
	}

	/**
	 * Leaves playback through exitToList, which saves a resume point when resume is on.
	 */
	void stopPlayback()
	{
		browsing = true;
		clearLoop();
		showPlayingIcons();

		exitToList();
		onPlaybackStopped();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		surfaceHeight = width;
		surfaceWidth = height;
	}

	/**
	 * Attaches the player to the surface once it exists. On Ice Cream Sandwich and later only a
	 * valid surface is attached.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (holder != null) {
				Surface surface = holder.getSurface();
				if (surface.isValid()) {
					player.setDisplay(holder);
				}
			}
		}
		else {
			player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	/**
	 * Returns to the list like returnToList, but without saving a resume point or restarting
	 * thumbnails. An external launch finishes the activity instead.
	 */
	void onPlaybackError()
	{
		browsing = true;
		clearLoop();
		showPlayingIcons();

		if (externalIntent) {
			finish();
		}
		else {
			if (player.isPlaying()) {
				player.pause();
			}

			hideControls();
			controlLayout.setVisibility(View.GONE);


			refreshFileItem(currentFile);

			fileListLayout.setVisibility(View.VISIBLE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setActionBarVisible(true);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				showSystemUi();
			}

			fileListLayout.requestFocus();
		}
	}

	/**
	 * Does nothing during a frame step. From any other state it restarts normal play at full
	 * volume.
	 */
	void resumePlayback()
	{
		switch (playState) {
		case STATE_PLAYING:
		case STATE_PAUSED:
		case STATE_FF:
		case STATE_REW:
			break;
		default:
			return;
		}

		if (!player.isPlaying()) {
			player.start();
		}

		player.setVolume(1.0f, 1.0f);
		playbackSpeed = 1.0f;
		playState = STATE_PLAYING;
		showPlayingIcons();
	}

	/**
	 * A frame step is left to finish through handler message 4. Otherwise the player pauses at
	 * normal speed.
	 */
	void pausePlayback()
	{
		if (playState != STATE_STEP) {
			player.pause();

			player.setVolume(1.0f, 1.0f);
			playbackSpeed = 1.0f;

			playState = STATE_PAUSED;
			showPlayIcons();
		}
	}

	/**
	 * Mirror of skipForward. Without chapters it goes 15 s back, not below 0. With chapters it
	 * goes to the last chapter starting more than 3 s before the current position, so a chapter
	 * just begun is passed over. At 62000 with chapters at 0 and 60000 the threshold is 59000, so
	 * it goes to 0. seekOffset is not applied going back.
	 */
	void skipBackward()
	{
		int target;
		switch (playState) {
		case STATE_PLAYING:
		case STATE_PAUSED:
		case STATE_FF:
		case STATE_REW:
			break;
		default:
			return;
		}

		if (!player.isPlaying()) {
			player.start();
		}
		player.setVolume(1.0f, 1.0f);
		playbackSpeed = 1.0f;
		playState = STATE_PLAYING;
		clearLoop();

		showPlayingIcons();
		if (chapters == null) {
			target = player.getCurrentPosition() - 15000;
			if (target < 0) {
				target = 0;
			}
			seekTo(target, false);
		}
		else {
			boolean seeked = false;
			target = player.getCurrentPosition() - 3000;
			for (int i = chapters.length - 1; i >= 0; i--) {
				Chapter chapter = chapters[i];
				if (chapter.time < target) {
					seekTo(chapter.time, true);
					seeked = true;
					break;
				}
			}

			if (!seeked) {
				seekTo(0, false);
			}
		}
	}

	/**
	 * Fixed 15-second jump back, not below 0, that ignores chapters. Numpad 7 and the mouse wheel
	 * use it.
	 */
	void seekBackward()
	{
		switch (playState) {
		case STATE_PLAYING:
		case STATE_PAUSED:
		case STATE_FF:
		case STATE_REW:
			break;
		default:
			return;
		}

		if (!player.isPlaying()) {
			player.start();
		}
		player.setVolume(1.0f, 1.0f);
		playbackSpeed = 1.0f;
		playState = STATE_PLAYING;
		clearLoop();

		showPlayingIcons();
		int target = player.getCurrentPosition() - 15000;
		if (target < 0) {
			target = 0;
		}
		seekTo(target, false);
	}
}
