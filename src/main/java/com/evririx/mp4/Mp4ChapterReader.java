/*
 * Extracts chapter titles and start times from an MP4 file by walking its box tree with a
 * CountingReader. parse() runs first on a stream from the file start: it requires an ftyp box,
 * skips to moov, and inside it reads a chpl chapter list from udta and the sample tables of any
 * text track under trak, mdia, minf and stbl. loadChapters then takes a second stream from the
 * file start, reads each text sample's title at its absolute offset, and turns the time-to-sample
 * table into millisecond times. getChapters pairs times with titles.
 */
package com.evririx.mp4;

import com.evririx.chapter.Chapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Mp4ChapterReader {
    /**
     * Absolute file offsets of the text track's chunks, from stco or co64; null until a text
     * track's sample table is read.
     */
    private long[] chunkOffsets;
    private String[] chapterTitles;
    private long[] chapterTimes;

    /**
     * Parallel stts arrays: sampleCounts[i] samples, each lasting sampleDeltas[i] timescale units.
     */
    private int[] sampleCounts;
    private int[] sampleDeltas;
    /**
     * Byte size of each text sample, from stsz; used to step from one sample to the next within a
     * chunk.
     */
    private int[] sampleSizes;
    /**
     * Parallel stsc arrays: from chunk firstChunks[i] (counting from 1) onward, each chunk holds
     * samplesPerChunk[i] samples.
     */
    private int[] firstChunks;
    private int[] samplesPerChunk;
    /**
     * Units per second of the text track, taken from its mdhd only when the media is a text track.
     */
    private int timescale;

    private CountingReader reader;
    /**
     * Reused for every box and overwritten by each readBoxHeader call, so every walker copies the
     * size into box_size before reading nested boxes.
     */
    private BoxHeader header;

    private static class BoxHeader {
        public long size;
        public int type;
    }

    /**
     * Rejects a count that is negative or larger than the remaining payload can hold. For an stco
     * box with 24 payload bytes, 16 remain after the version/flags and count fields, so at most 16
     * / 4 = 4 entries pass and a count of 5 throws IOException before any array is allocated.
     */
    private static int checkEntryCount(int count, long entry_size, long available)
            throws IOException {
        if (count < 0 || count > available / entry_size) {
            throw new IOException("invalid entry count: " + count);
        }
        return count;
    }

    public Mp4ChapterReader(InputStream stream) {
        this.reader = new CountingReader(stream);
        this.header = new BoxHeader();
    }

    /**
     * Walks a trak payload up to size bytes past the current position, handing each mdia box on.
     */
    private void parseMetadata(long size) throws IOException {
        long pos_end = this.reader.getPosition() + size;
        while (this.reader.getPosition() < pos_end) {
            this.readBoxHeader();
            long box_size = this.header.size;
            switch (this.header.type) {
            case 0x6d646961: // mdia (media)
                this.readMedia(box_size);
                break;
            default:
                this.reader.skip(box_size);
                break;
            }
        }
    }

    /**
     * Reads a chpl box inside udta. Version 1 is followed by seven skipped bytes, a one-byte count
     * and, per chapter, a 64-bit time and a title with a one-byte length; other versions are
     * skipped whole after the version byte. The arrays set here can be replaced later by
     * loadChapters.
     */
    private void readChapterTitles(long size) throws IOException {
        long pos_end = this.reader.getPosition() + size;
        while (this.reader.getPosition() < pos_end) {
            this.readBoxHeader();
            long box_size = this.header.size;
            switch (this.header.type) {
            case 0x6368706c: // chpl (chapter list)
                int version = this.reader.readByte();
                if (version == 1) {
                    // skip the flags and reserved bytes
                    this.reader.skip(7);
					// A count byte read as -56 masks to 200.
					int chapter_count = this.reader.readByte() & 0xFF; // unsigned
                    this.chapterTitles = new String[chapter_count];
                    this.chapterTimes = new long[chapter_count];
					for (int i = 0; i < chapter_count; ++i) {
                        long time = this.reader.readLong();
						int title_size = this.reader.readByte() & 0xFF; // unsigned
						byte[] bytes_title = new byte[title_size];
						this.reader.readBytes(bytes_title);
                        this.chapterTitles[i] = TextDecoder.decode(bytes_title);
                        // The raw time is divided by 10,000, so 50,000,000 becomes 5,000.
                        this.chapterTimes[i] = time / 10000;
					}
                } else {
                    this.reader.skip(box_size-1);
                }
                break;
            default:
                this.reader.skip(box_size);
                break;
            }
        }
    }

    /**
     * Leaves header.size as the payload bytes after the header. The 32-bit size is read as
     * unsigned: a field read as -16 becomes 4,294,967,280. A size below 8 takes the following
     * 64-bit field as the full size and removes 16 header bytes; otherwise 8 header bytes are
     * removed, so a 32-byte box has 24 payload bytes.
     */
    private void readBoxHeader() throws IOException {
        long size = this.reader.readInt();
        if (size < 0) { size += 4294967296L; }
        int type = this.reader.readInt();
        if (size < 8) {
            size = this.reader.readLong() - 16;
        } else {
            size -= 8;
        }
        this.header.type = type;
        this.header.size = size;
    }

    /**
     * Walks an mdia payload and returns whether it is a text track. minf is entered only if hdlr
     * has already set the flag, so hdlr must come before minf in the file.
     */
    private boolean readMedia(long size) throws IOException {
        long pos_end = this.reader.getPosition() + size;
        boolean is_text_track = false;
        int timescale = 0;
        while (this.reader.getPosition() < pos_end) {
            this.readBoxHeader();
            long box_size = this.header.size;
            switch (this.header.type) {
            case 0x68646c72: // hdlr (media handler)
                this.reader.skip(8); // skip version, flags and pre_define
                if (this.reader.readInt() == 0x74657874) { // check handler_type
                    is_text_track = true;
                }
                // Version, flags, pre_define and handler_type make 12 bytes read so far, hence
                // box_size - 12.
                this.reader.skip(box_size-12);
                break;
            case 0x6d646864: // mdhd (media header)
                // Version 1 stores 64-bit creation and modification times, 16 bytes in all,
                // against 8 for version 0; version, flags, times and timescale add up to 8 +
                // times_size bytes, which the final skip deducts.
                int times_size = (this.reader.readByte() == 1) ? 16 : 8; // 64-bit times in version 1
                this.reader.skip(3 + times_size); // skip flags, creation and modification time
                timescale = this.reader.readInt();
                this.reader.skip(box_size-8-times_size);
                break;
            case 0x6d696e66: //  minf (media information)
                if (is_text_track) {
                    this.readMediaInfo(box_size);
                } else {
                    this.reader.skip(box_size);
                }
                break;
            default:
                this.reader.skip(box_size);
                break;
            }
        }
        // With several text tracks, each later one overwrites the timescale and any sample tables
        // it carries.
        if (is_text_track) { this.timescale = timescale; }
        return is_text_track;
    }

    private void readMediaInfo(long size) throws IOException {
        long pos_end = this.reader.getPosition() + size;
        while (this.reader.getPosition() < pos_end) {
            this.readBoxHeader();
            long box_size = this.header.size;
            switch (this.header.type) {
            case 0x7374626c: // stbl (sample table)
                this.readSampleTables(box_size);
                break;
            default:
                this.reader.skip(box_size);
                break;
            }
        }
    }

    /**
     * Stores the stbl tables that loadChapters needs. Each case reads its fixed fields and
     * entries, then skips any payload left over, so the loop stays aligned on the next box even
     * when a box has trailing bytes.
     */
    private void readSampleTables(long size) throws IOException {
        long pos_end = this.reader.getPosition() + size;
        while (this.reader.getPosition() < pos_end) {
            this.readBoxHeader();
            long box_size = this.header.size;
            switch (this.header.type) {
            case 0x7374636f: // stco (chunk offset)
                this.reader.skip(4); // skip version and flags
                int chunk_count = checkEntryCount(this.reader.readInt(), 4, box_size - 8);
                this.chunkOffsets = new long[chunk_count];
                for (int i = 0; i < chunk_count; ++i) {
                    // A read of -1 gives 4,294,967,295.
                    this.chunkOffsets[i] = this.reader.readInt() & 0xFFFFFFFFL; // unsigned
                }
                long remaining_size = box_size - (8 + chunk_count*4);
                if (remaining_size > 0) { this.reader.skip(remaining_size); }
                break;
            case 0x73747473: // stts (time to sample)
                this.reader.skip(4); // skip version and flags
                int sample_count = checkEntryCount(this.reader.readInt(), 8, box_size - 8);
                this.sampleCounts = new int[sample_count];
                this.sampleDeltas = new int[sample_count];
                for (int i = 0; i < sample_count; ++i) {
                    this.sampleCounts[i] = this.reader.readInt();
                    this.sampleDeltas[i] = this.reader.readInt();
                }
                remaining_size = box_size - (8 + sample_count*8);
                if (remaining_size > 0) { this.reader.skip(remaining_size); }
                break;
            case 0x73747363: // stsc (sample to chunk)
                this.reader.skip(4); // skip version and flags
                int entry_count = checkEntryCount(this.reader.readInt(), 12, box_size - 8);
                this.firstChunks = new int[entry_count];
                this.samplesPerChunk = new int[entry_count];
                for (int i = 0; i < entry_count; ++i) {
                    this.firstChunks[i] = this.reader.readInt();
                    this.samplesPerChunk[i] = this.reader.readInt();
                    this.reader.skip(4); // skip sample_description_index
                }
                remaining_size = box_size - (8 + entry_count*12);
                if (remaining_size > 0) { this.reader.skip(remaining_size); }
                break;
            case 0x7374737a: // stsz (sample size)
                this.reader.skip(4); // skip version and flags
                // A nonzero sample_size means every sample has that size and no table follows, so
                // the count isn't bounded by the payload and the array is filled with that single
                // value.
                int sample_size = this.reader.readInt();
                sample_count = this.reader.readInt();
                if (sample_size == 0) {
                    sample_count = checkEntryCount(sample_count, 4, box_size - 12);
                }
                this.sampleSizes = new int[sample_count];
                if (sample_size == 0) {
                    for (int i = 0; i < sample_count; ++i) {
                        this.sampleSizes[i] = this.reader.readInt();
                    }
                    remaining_size = box_size - (12 + sample_count*4);
                    if (remaining_size > 0) { this.reader.skip(remaining_size); }
                } else {
                    for (int i = 0; i < sample_count; ++i) {
                        this.sampleSizes[i] = sample_size;
                    }
                    remaining_size = box_size - 12;
                    if (remaining_size > 0) { this.reader.skip(remaining_size); }
                }
                break;
            case 0x636f3634: // co64 (64-bit chunk offset)
                this.reader.skip(4); // skip version and flags
                chunk_count = checkEntryCount(this.reader.readInt(), 8, box_size - 8);
                this.chunkOffsets = new long[chunk_count];
                for (int i = 0; i < chunk_count; ++i) {
                    this.chunkOffsets[i] = this.reader.readLong();
				}
                remaining_size = box_size - (8 + chunk_count*8);
                if (remaining_size > 0) { this.reader.skip(remaining_size); }
                break;
            default:
                this.reader.skip(box_size);
                break;
            }
        }
    }

    /**
     * Second pass, to run only after parse, on a stream at the file start, because chunk offsets
     * are absolute and the new CountingReader counts from zero. Each title sits at its chunk
     * offset plus the sizes of earlier samples in that chunk and starts with a 16-bit byte length;
     * times then come from stts.
     */
    public void loadChapters(InputStream stream) throws IOException {
        this.reader = new CountingReader(stream);

		// Without a text track there is nothing to read, and titles and times from chpl, if any,
		// stay as they are.
		if (null == this.chunkOffsets) { return; }

        int chunk_count = this.chunkOffsets.length;
        // Without stsz each chunk yields one title, so the title count is the chunk count.
        int title_count = (null == this.sampleSizes) ? chunk_count : this.sampleSizes.length;
        this.chapterTitles = new String[title_count];

        int sample = 0;
        int entry = 0;
        for (int i = 0; i < chunk_count && sample < title_count; ++i) {
            // samples in this chunk: one where stsc is missing, else the last stsc entry at or
            // before it (first_chunk counts from 1)
            int samples_in_chunk = 1;
            if (null != this.firstChunks && null != this.sampleSizes) {
                // With firstChunks {1, 3} and samplesPerChunk {2, 1}, chunks 1 and 2 hold two
                // samples each and chunk 3 onward one; entry only moves forward because chunks are
                // visited in order.
                while (entry + 1 < this.firstChunks.length && this.firstChunks[entry + 1] <= i + 1) {
                    ++entry;
                }
                samples_in_chunk = this.samplesPerChunk[entry];
            }
            long pos_next = this.chunkOffsets[i];
            for (int j = 0; j < samples_in_chunk && sample < title_count; ++j, ++sample) {
                // The reader only moves forward, so this relies on each sample lying at or after
                // the current position.
                this.reader.skip(pos_next - this.reader.getPosition());
                short title_size = this.reader.readShort();
                byte[] bytes_title = new byte[title_size];
                this.reader.readBytes(bytes_title);
                // Titles here are decoded as UTF-8 only, while chpl titles go through TextDecoder.
                this.chapterTitles[sample] = new String(bytes_title, "UTF-8");
                if (null != this.sampleSizes) { pos_next += this.sampleSizes[sample]; }
            }
        }

        // Without stts, any chpl times are kept and may no longer match the title count, in which
        // case getChapters falls back to default names.
        if (null == this.sampleDeltas) { return; }

        // each stts entry stands for sampleCounts[i] samples, one chapter each
        long[] times_ms = new long[title_count];
        long times = 0;
        int index = 0;
        // Each time is the running sum of earlier deltas, multiplied by 1000 before dividing by
        // the timescale. With timescale 600, counts {3} and deltas {3,000}, units 0, 3,000 and
        // 6,000 become 0, 5,000 and 10,000 ms.
        for (int i = 0; i < this.sampleDeltas.length; ++i) {
            for (int j = 0; j < this.sampleCounts[i] && index < title_count; ++j) {
                times_ms[index++] = (times * 1000) / this.timescale;
                times += this.sampleDeltas[i];
            }
        }
        // Trimmed to the times actually produced, which are fewer than title_count when stts
        // covers fewer samples.
        this.chapterTimes = Arrays.copyOf(times_ms, index);
    }

	/**
	 * First pass. Returns false without reading further when the first box isn't ftyp. Otherwise
	 * skips top-level boxes until moov; if the stream ends first, a DataInputStream read throws
	 * EOFException. Inside moov, trak and udta are read and the rest skipped. True means chunk
	 * offsets of a text track were found, so loadChapters has titles to read.
	 */
	public boolean parse() throws IOException {
        this.readBoxHeader();
        long box_size = this.header.size;
        if (this.header.type != 0x66747970) { return false; } // ftyp
        while (true) {
            // The first skip consumes the ftyp payload, each later one the payload of the previous
            // non-moov box.
            if (box_size > 0) { this.reader.skip(box_size); }
            this.readBoxHeader();
            box_size = this.header.size;
            if (this.header.type == 0x6d6f6f76) { // moov (movie)
                break;
            }
        }
        // End of moov, measured from the position just after its header.
        long pos_end = box_size + this.reader.getPosition();
        while (this.reader.getPosition() < pos_end) {
            this.readBoxHeader();
            box_size = this.header.size;
            switch (this.header.type) {
            case 0x7472616b: // trak (track)
                this.parseMetadata(box_size);
                break;
            case 0x75647461: // udta (user data)
                this.readChapterTitles(box_size);
                break;
            default:
                this.reader.skip(box_size);
                break;
            }
        }
        return null != this.chunkOffsets;
	}

    /**
     * Returns null when no times exist. Titles are used only when their count equals the time
     * count; otherwise every chapter is named "No Name". Times are cast to int.
     */
    public Chapter[] getChapters()
    {
        if (null == this.chapterTimes || this.chapterTimes.length <= 0) {
            return null;
        }
        int chapter_count = this.chapterTimes.length;
		Chapter[] chapters = new Chapter[chapter_count];
        if (null != this.chapterTitles && this.chapterTitles.length == chapter_count) {
		    for (int i = 0; i < chapter_count; ++i) {
                Chapter chapter = new Chapter();
				chapter.time = (int)(this.chapterTimes[i]);
				chapter.title = this.chapterTitles[i];
                chapters[i] = chapter;
            }
        } else {
            for (int i = 0; i < chapter_count; ++i) {
                Chapter chapter = new Chapter();
				chapter.time = (int)(this.chapterTimes[i]);
				chapter.title = "No Name";
                chapters[i] = chapter;
            }
        }
        return chapters;
    }
}
