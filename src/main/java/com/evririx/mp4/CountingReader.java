/*
 * Wraps an InputStream in a DataInputStream for big-endian reads and counts every byte consumed,
 * so Mp4ChapterReader can compute where a box ends and skip forward to absolute offsets. The count
 * starts at zero on construction, so it equals the file offset only for a stream opened at the
 * file start.
 */
package com.evririx.mp4;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingReader {
    private long position;
    private DataInputStream stream;

    public CountingReader(InputStream is) {
        this.stream = new DataInputStream(is);
        this.position = 0;
    }

    public byte readByte() throws IOException {
        byte b = this.stream.readByte();
        ++this.position;
        return b;
    }

    public int readBytes(byte[] bytes) throws IOException {
        int len = this.stream.read(bytes);
        if (len > 0) { this.position += len; } // -1 at the end of the stream
        return len;
    }

    /**
     * Adds what was actually skipped, which can be fewer than n.
     */
    public long skip(long n) throws IOException {
        long skip = this.stream.skip(n);
        this.position += skip;
        return skip;
    }

    public short readShort() throws IOException {
        short s = this.stream.readShort();
        this.position += 2;
		return s;
    }

    public int readInt() throws IOException {
        int i = this.stream.readInt();
        this.position += 4;
        return i;
    }

    public long readLong() throws IOException {
        long l = this.stream.readLong();
        this.position += 8;
        return l;
    }

    public long getPosition() { return this.position; }
}
