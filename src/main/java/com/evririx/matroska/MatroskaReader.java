/*
 * Parses an EBML stream from the front with one recursive loop that follows the element tree.
 * Container elements it needs are descended into, the leaf values are read, and everything else is
 * skipped by its declared size. The loop leaves its findings in the instance fields: finished
 * chapters go into the list, and the first video track's size is copied aside. All parsing happens
 * in getChapters, so getVideoSize reports 0 and 0 until getChapters has run. The stream is read
 * once, forward only, and the reader is not meant to be reused after that.
 */
package com.evririx.matroska;

import android.graphics.Point;

import com.evririx.chapter.Chapter;
import com.evririx.mp4.CountingReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the chapters and the video size of a Matroska or WebM file. Elements that are not needed,
 * such as the Clusters that hold the media, are skipped by their size.
 */
public class MatroskaReader {
    /**
     * Returned by readSize when every value bit of a size is set. A real size is never negative,
     * so this value cannot clash with one.
     */
    private static final long UNKNOWN_SIZE = -1;

    private CountingReader reader;
    private ArrayList<Chapter> chapters;
    /**
     * The ChapterAtom whose children are being read. It is non-null only inside a top-level atom,
     * and that is also how a nested atom is recognised.
     */
    private Chapter chapter;
    /**
     * Scratch values for the TrackEntry being read. They are reset when each entry starts and are
     * copied to videoWidth and videoHeight only for the first track whose type is 1.
     */
    private int trackType;
    private int trackWidth;
    private int trackHeight;
    private int videoWidth;
    private int videoHeight;
    /**
     * Set by the first track of type 1, so that later video tracks leave the recorded size alone.
     */
    private boolean hasVideo;

    public MatroskaReader(InputStream stream) {
        this.reader = new CountingReader(stream);
        this.chapters = new ArrayList<Chapter>();
    }

    /**
     * Reads the whole file. Returns null when it has no chapters.
     */
    public Chapter[] getChapters() throws IOException {
        // The stream must open with the EBML header element. Its contents are never inspected,
        // only skipped, so the DocType is not checked.
        if (this.readId() != 0x1A45DFA3) { // EBML header
            throw new IOException("not an EBML file");
        }
        long size = this.readSize();
        // A header of unknown size has no end that could be skipped to, so it is rejected rather
        // than parsed.
        if (size == UNKNOWN_SIZE) {
            throw new IOException("invalid EBML header size");
        }
        this.skip(size);
        // With Long.MAX_VALUE as the bound, the top level stops only at a clean end of file
        // between elements.
        this.readElements(Long.MAX_VALUE);
        if (this.chapters.isEmpty()) {
            return null;
        }
        return this.chapters.toArray(new Chapter[this.chapters.size()]);
    }

    /**
     * The pixel size of the first video track, or 0 and 0 when there is none.
     */
    public void getVideoSize(Point size) {
        size.x = this.videoWidth;
        size.y = this.videoHeight;
    }

    /**
     * Reads the elements up to the end position; Long.MAX_VALUE stands for the end of the file.
     */
    private void readElements(long end) throws IOException {
        // Nested calls stop when the reader's position reaches their parent's end. The top-level
        // call relies on end of file instead.
        while (this.reader.getPosition() < end) {
            int id;
            try {
                id = this.readId();
            } catch (EOFException e) {
                // End of file before an element ID is the normal finish at the top level. Inside a
                // bounded element it means the file is cut short, so the exception propagates; a
                // truncated file therefore fails here or in skip.
                if (end == Long.MAX_VALUE) { return; }
                throw e;
            }
            long size = this.readSize();
            // an unknown size runs to the end of the parent
            long element_end = (size == UNKNOWN_SIZE) ? end : this.reader.getPosition() + size;
            switch (id) {
            // These containers hold wanted children, so the same loop is run on their contents.
            // The IDs are compared with their length marker bit kept, exactly as readId returns
            // them.
            case 0x18538067: // Segment
            case 0x1654AE6B: // Tracks
            case 0xE0: // Video
            case 0x1043A770: // Chapters
            case 0x45B9: // EditionEntry
            case 0x80: // ChapterDisplay
                this.readElements(element_end);
                break;
            case 0xAE: // TrackEntry
                // Values are cleared before each TrackEntry, so a track that lacks a PixelWidth or
                // PixelHeight does not inherit the previous track's size.
                this.trackType = 0;
                this.trackWidth = this.trackHeight = 0;
                this.readElements(element_end);
                // Only a track of type 1 with children fills the size. If the first such track has
                // no Video element, its zero size is still recorded and blocks every later track.
                if (this.trackType == 1 && !this.hasVideo) {
                    this.hasVideo = true;
                    this.videoWidth = this.trackWidth;
                    this.videoHeight = this.trackHeight;
                }
                break;
            case 0xB6: // ChapterAtom
                // An atom that appears while another is being filled is skipped whole, so only
                // top-level atoms become chapters.
                if (this.chapter != null) { // a nested atom
                    this.skip(size);
                    break;
                }
                this.chapter = new Chapter();
                this.readElements(element_end);
                // A chapter is added after all its children have been read, so the list keeps the
                // atoms in file order, and time and title may come in either order inside the
                // atom.
                this.chapters.add(this.chapter);
                this.chapter = null;
                break;
            case 0x83: // TrackType
                // readUnsigned accepts up to 8 bytes. The cast keeps only the low 32 bits.
                this.trackType = (int) this.readUnsigned(size);
                break;
            case 0xB0: // PixelWidth
                this.trackWidth = (int) this.readUnsigned(size);
                break;
            case 0xBA: // PixelHeight
                this.trackHeight = (int) this.readUnsigned(size);
                break;
            case 0x91: // ChapterTimeStart (nanoseconds)
                // Nanoseconds are converted to milliseconds, e.g. 17,000,000,000 becomes 17000.
                // This case relies on being inside a ChapterAtom, where this.chapter is set.
                this.chapter.time = (int) (this.readUnsigned(size) / 1000000);
                break;
            case 0x85: // ChapString
                String title = this.readString(size);
                // Only the first ChapString in an atom is kept; titles from any further
                // ChapterDisplay are ignored.
                if (this.chapter.title == null) { this.chapter.title = title; }
                break;
            default:
                // An element of unknown size that is not descended into cannot be skipped, so
                // reading at this level ends here.
                if (size == UNKNOWN_SIZE) { return; }
                this.skip(size);
                break;
            }
        }
    }

    /**
     * An element ID keeps its length marker bit.
     */
    private int readId() throws IOException {
        int first = this.reader.readByte() & 0xFF;
        // The byte is an int with 24 leading zero bits, so this counts the zeros before the first
        // set bit, plus one. For example, 0x1A (00011010) has 27 leading zeros, giving 4, and 0x80
        // gives 1. A zero byte gives 9 and is rejected.
        int length = Integer.numberOfLeadingZeros(first) - 23;
        if (length > 4) {
            throw new IOException("invalid element id");
        }
        // The marker bit stays in the ID. The first byte 0x1A followed by three more bytes yields
        // 0x1A45DFA3, which matches the constants in readElements.
        int id = first;
        for (int i = 1; i < length; ++i) {
            id = (id << 8) | (this.reader.readByte() & 0xFF);
        }
        return id;
    }

    /**
     * An element size drops its length marker bit; all value bits set means unknown.
     */
    private long readSize() throws IOException {
        int first = this.reader.readByte() & 0xFF;
        int length = Integer.numberOfLeadingZeros(first) - 23;
        if (length > 8) {
            throw new IOException("invalid element size");
        }
        // The mask removes the marker bit. For length 1 it is 0x7F, so 0x82 becomes a size of 2;
        // for length 8 it is 0, so only the following seven bytes count.
        long size = first & (0xFF >> length);
        for (int i = 1; i < length; ++i) {
            size = (size << 8) | (this.reader.readByte() & 0xFF);
        }
        // If all 7 × length value bits are set, the size is unknown. For example, 0xFF with length
        // 1 gives 0x7F, which equals 2^7 − 1.
        if (size == (1L << (7 * length)) - 1) {
            return UNKNOWN_SIZE;
        }
        return size;
    }

    private long readUnsigned(long size) throws IOException {
        // A size of 0 reads nothing and yields 0. Sizes above 8 cannot fit in a long and are
        // refused.
        if (size < 0 || size > 8) {
            throw new IOException("invalid integer size");
        }
        long value = 0;
        for (int i = 0; i < size; ++i) {
            value = (value << 8) | (this.reader.readByte() & 0xFF);
        }
        return value;
    }

    private String readString(long size) throws IOException {
        // The limit caps the buffer allocated for a declared size at 64 KiB.
        if (size < 0 || size > 65536) {
            throw new IOException("invalid string size");
        }
        byte[] bytes = new byte[(int) size];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = this.reader.readByte();
        }
        int length = bytes.length;
        // Trailing NUL padding is dropped before decoding, so a title padded with zeros compares
        // and prints without them.
        while (length > 0 && bytes[length - 1] == 0) { --length; }
        return new String(bytes, 0, length, "UTF-8");
    }

    /**
     * Skips the bytes and reads the last one, so a file that ends inside them throws.
     */
    private void skip(long size) throws IOException {
        // Zero and negative sizes, including UNKNOWN_SIZE, skip nothing.
        if (size <= 0) { return; }
        long remaining = size - 1;
        while (remaining > 0) {
            long skipped = this.reader.skip(remaining);
            // skip may return 0 without being at end of file. Reading a single byte then makes
            // progress, or throws at the real end.
            if (skipped <= 0) {
                this.reader.readByte();
                skipped = 1;
            }
            remaining -= skipped;
        }
        this.reader.readByte();
    }
}
