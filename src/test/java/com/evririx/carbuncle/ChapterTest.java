/*
 * Tests chapter reading end to end and at the reader level. The Matroska test plays a bundled file
 * through PlayerTest, opens the chapter dialog and checks the seeks and the letterboxing that the
 * file's own size produces. The MP4 tests feed byte arrays to Mp4ChapterReader: bundled files with
 * a text chapter track, and boxes built here with box and concat. Those built boxes cover a
 * version 1 mdhd, a chpl list with a long title, and two broken layouts that must throw
 * IOException.
 */
package com.evririx.carbuncle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evririx.chapter.Chapter;
import com.evririx.matroska.MatroskaReader;
import com.evririx.mp4.Mp4ChapterReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Chapters of Matroska/WebM and MP4 files, and the readers' rules. */
@RunWith(RobolectricTestRunner.class)
public class ChapterTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void matroskaChapterDialogSeeksToTheChosenChapter() throws Exception {
        Device.copy("chapters.mkv", temp.getRoot());
        MainFreeActivity activity = PlayerTest.play(temp.getRoot(), "chapters.mkv");

        activity.findViewById(R.id.video_chapter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        // Each item reads index, start time as hh:mm:ss, then title. The times 0, 5 and 17 s come
        // from the file's ChapterTimeStart values.
        assertArrayEquals(new CharSequence[] {" 0. [00:00:00] - Opening",
                " 1. [00:00:05] - Middle part", " 2. [00:00:17] - Ending"}, shadow.getItems());
        shadow.clickOnItem(2);
        // Device.mount gives every seek a 10 ms delay, so 10 ms of idling lets the seek complete.
        PlayerTest.idle(10);

        MediaPlayer player = Device.field(activity, "player");
        assertEquals(17, player.getCurrentPosition() / 1000);
        // The end time 00:01:00 is the 60 s length that Device.mount gives every source, because
        // Ending is the last chapter.
        assertEquals("2. Ending [00:00:17 - 00:01:00]",
                ((TextView) activity.findViewById(R.id.video_chapter)).getText().toString());
        // The forward delete key reopens the chapter dialog, and the digit key 1 picks chapter 1,
        // at 5 s.
        PlayerTest.key(activity, android.view.KeyEvent.KEYCODE_FORWARD_DEL); // the dialog again
        ShadowAlertDialog.getLatestDialog().dispatchKeyEvent(new android.view.KeyEvent(
                android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_1));
        PlayerTest.idle(10);
        assertEquals(5, player.getCurrentPosition() / 1000);
        // the file's own size, 64x48, reaches the layout: five presses cycle back to normal
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.screen_adjust).performClick();
        }
        FrameLayout root = activity.findViewById(R.id.root_layout);
        // The expected picture height keeps the 64:48 ratio across the root's width. For example,
        // a root 640 wide gives 480, and the video view is padded by half of the leftover height
        // at the top.
        int picture = root.getWidth() * 48 / 64;
        assertEquals((root.getHeight() - picture) / 2,
                activity.findViewById(R.id.video_view).getPaddingTop());
    }

    @Test
    public void truncatedMatroskaShowsTheErrorToast() throws Exception {
        File file = Device.copy("chapters.mkv", temp.getRoot());
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Cutting the file to 200 bytes makes an element end past the end of file, and that
            // reading error reaches the user as the error_chater_read toast.
            raf.setLength(200);
        }
        MainFreeActivity activity = PlayerTest.play(temp.getRoot(), "chapters.mkv");
        assertEquals(activity.getString(R.string.error_chater_read), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void matroskaWithoutChaptersGivesNullAndItsVideoSize() throws Exception {
        File file = Device.copy("plain.mkv", temp.getRoot());
        MatroskaReader reader = new MatroskaReader(new FileInputStream(file));
        assertNull(reader.getChapters());
        android.graphics.Point size = new android.graphics.Point();
        // The size is filled while getChapters reads the file, so it has to be asked for after
        // that call.
        reader.getVideoSize(size);
        assertEquals(64, size.x);
        assertEquals(48, size.y);
    }

    /**
     * Loading needs a second stream only when parse returns true. A new stream over the same bytes
     * starts again at byte 0, because parse has already consumed the first.
     */
    private static Chapter[] readMp4(byte[] data) throws IOException {
        Mp4ChapterReader reader = new Mp4ChapterReader(new ByteArrayInputStream(data));
        if (reader.parse()) {
            reader.loadChapters(new ByteArrayInputStream(data));
        }
        return reader.getChapters();
    }

    /**
     * Renders each chapter as "time title;", with the time in milliseconds.
     */
    private static String describe(Chapter[] chapters) {
        StringBuilder text = new StringBuilder();
        for (Chapter chapter : chapters) {
            text.append(chapter.time).append(' ').append(chapter.title).append(';');
        }
        return text.toString();
    }

    @Test
    public void mp4TextTrackGivesEverySampleItsTitleAndTime() throws Exception {
        File root = temp.getRoot();
        byte[] equal = java.nio.file.Files.readAllBytes(Device.copy("chapters_eq.mp4", root).toPath());
        byte[] unequal = java.nio.file.Files.readAllBytes(Device.copy("chapters_uneq.mp4", root).toPath());
        assertEquals("0 Opening;10000 Middle part;20000 Ending;", describe(readMp4(equal)));
        assertEquals("0 Opening;5000 Middle part;17000 Ending;", describe(readMp4(unequal)));

        // mdhd version 1 holds 64-bit times before the timescale
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[4]);
        // ftyp takes 16 bytes and the mdat header 8, so the data starts at offset 24. Each sample
        // is a 2-byte length followed by that many characters, so the second sample starts 3 bytes
        // later, at 27.
        byte[] mdat = box("mdat", new byte[] {0, 1, 'A', 0, 1, 'B'}); // samples at 24 and 27
        byte[] mdhd = box("mdhd", ByteBuffer.allocate(36).putInt(0x01000000).putLong(1).putLong(2)
                .putInt(1000).putLong(4000).array());
        byte[] stbl = box("stbl",
                box("stts", ByteBuffer.allocate(16).putInt(0).putInt(1).putInt(2).putInt(2000).array()),
                box("stsz", ByteBuffer.allocate(20).putInt(0).putInt(0).putInt(2).putInt(3).putInt(3).array()),
                box("stsc", ByteBuffer.allocate(20).putInt(0).putInt(1).putInt(1).putInt(2).putInt(1).array()),
                box("stco", ByteBuffer.allocate(12).putInt(0).putInt(1).putInt(24).array()));
        byte[] trak = box("trak", box("mdia", mdhd, box("hdlr", new byte[8],
                "text".getBytes(StandardCharsets.US_ASCII)), box("minf", stbl)));
        assertEquals("0 A;2000 B;", describe(readMp4(concat(ftyp, mdat, box("moov", trak)))));
    }

    /**
     * The size is the 8 header bytes plus all parts. writeBytes writes the low byte of each char,
     * so the type must be four ASCII characters.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        out.writeInt(size);
        out.writeBytes(type);
        for (byte[] part : parts) {
            out.write(part);
        }
        return bytes.toByteArray();
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            bytes.write(part);
        }
        return bytes.toByteArray();
    }

    @Test
    public void mp4NeroChapterListAndBrokenFiles() throws Exception {
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[4]);
        ByteArrayOutputStream chpl = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(chpl);
        out.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 2});
        out.writeLong(0);
        out.writeByte(5);
        out.writeBytes("Start");
        // Times in chpl are in 100 ns units, so 90,000,000 becomes 9000 ms.
        out.writeLong(90_000_000L); // 9 s in 100 ns units
        // A length byte of 130 is above 127. The expected full title shows that the reader treats
        // this length as unsigned.
        out.writeByte(130);
        out.writeBytes("End".repeat(43) + "!"); // a title of 130 bytes
        byte[] moov = box("moov", box("udta", box("chpl", chpl.toByteArray())));
        assertEquals("0 Start;9000 " + "End".repeat(43) + "!;", describe(readMp4(concat(ftyp, moov))));

        try {
            // A file with only ftyp must fail rather than return no chapters.
            readMp4(ftyp); // no moov
            fail();
        } catch (IOException expected) {
        }

        byte[] stco = box("stco", new byte[] {0, 0, 0, 0, 0x7f, 0, 0, 0}); // 2130706432 entries
        byte[] trak = box("trak", box("mdia", box("hdlr", new byte[8], "text".getBytes(
                StandardCharsets.US_ASCII)), box("minf", box("stbl", stco))));
        try {
            readMp4(concat(ftyp, box("moov", trak)));
            fail();
        } catch (IOException expected) {
            // The failure over the huge stco entry count must carry a message, not an empty one.
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
