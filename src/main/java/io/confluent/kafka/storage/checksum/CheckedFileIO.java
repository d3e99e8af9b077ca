/*
 * Reads checksummed frames from a file at positions the caller gives, so callers walk the file
 * themselves by adding each payload's length plus FRAME_OVERHEAD. readFrame checks the length
 * against the file size and reads the payload and checksum in one buffer. It then compares a
 * CRC32C of the payload with the stored value. Reads never move the channel's own position.
 */
package io.confluent.kafka.storage.checksum;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.Optional;
import java.util.zip.CRC32C;

/**
 * Checked reads of a file made of frames. A frame is an int32 payload length n (big-endian), the n
 * payload bytes, then the int32 CRC32C of the payload; it takes n + 8 bytes. A frame that is cut
 * short or whose checksum does not match fails with an IOException naming the file and the
 * frame's position.
 */
public final class CheckedFileIO implements AutoCloseable {
    /**
     * Four length bytes before the payload and four checksum bytes after it: a 10-byte payload at
     * position 100 ends at 118.
     */
    public static final int FRAME_OVERHEAD = 8;

    private final Path path;
    private final FileChannel channel;

    private CheckedFileIO(Path path, FileChannel channel) {
        this.path = path;
        this.channel = channel;
    }

    public static CheckedFileIO open(Path path, OpenOption... options) throws IOException {
        return new CheckedFileIO(path, FileChannel.open(path, options));
    }

    /**
     * Reads the frame at the given position and returns its payload, or empty at the end of the
     * file.
     */
    public Optional<ByteBuffer> readFrame(long position) throws IOException {
        if (position >= channel.size()) {
            return Optional.empty();
        }
        ByteBuffer length = readFully(position, 4);
        int size = length.getInt();
        // Checked before any buffer is sized from the length, so a corrupt length fails here; the
        // sum is a long and cannot overflow.
        if (size < 0 || position + FRAME_OVERHEAD + size > channel.size()) {
            throw new IOException("Truncated frame in " + path + " at position " + position);
        }
        ByteBuffer frame = readFully(position + 4, size + 4);
        CRC32C crc = new CRC32C();
        crc.update(frame.slice(0, size));
        // getValue holds the checksum unsigned in a long; the cast keeps its low 32 bits to match
        // the stored int.
        if ((int) crc.getValue() != frame.getInt(size)) {
            throw new IOException("Checksum mismatch in " + path + " at position " + position);
        }
        return Optional.of(frame.slice(0, size));
    }

    private ByteBuffer readFully(long position, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // A positional read may return fewer bytes than asked, so it loops, offsetting by what is
        // filled; -1 means the file ended first.
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("Truncated frame in " + path + " at position " + position);
            }
        }
        return buffer.flip();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
