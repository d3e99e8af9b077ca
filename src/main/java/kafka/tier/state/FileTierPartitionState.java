/*
 * Reads a tier state file in order: readHeader decodes the frame at position 0, and the first
 * iterator joins the header's topic id with the topic name and partition. It then starts entries
 * right after the header. The second iterator starts anywhere the caller already knows a frame
 * begins.
 */
package kafka.tier.state;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.UUID;

import io.confluent.kafka.storage.checksum.CheckedFileIO;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.state.Header;
import org.apache.kafka.common.TopicPartition;

/**
 * Reads a partition's tier state file (a file named "*.tierstate" in the partition's log
 * directory). The file is a header frame followed by one frame per entry, in the order the entries
 * were written; a frame is an int32 payload length, the payload and the int32 CRC32C of the
 * payload ({@link CheckedFileIO}). All numbers are big-endian.
 * <p>Header payload:
 * <pre>
 *   version   int16   format version, 0
 *   topicId   2 x int64   most, then least significant bits
 * </pre>
 * Entry payload, one tiered segment:
 * <pre>
 *   objectId     2 x int64   most, then least significant bits
 *   state        int8    index of the state in TierObjectMetadata.State, 1 = SEGMENT_UPLOAD_COMPLETE
 *   baseOffset   int64
 *   flags        int8    bit 0: has a transaction index, bit 1: a producer state, bit 2: an epoch state
 *   layoutCount  int8    -1 when the segment has no layout, else the number of pairs that follow
 *   layout       layoutCount x (int8 FragmentType index, int8 ObjectType index)
 * </pre>
 * An empty file has no header.
 */
public final class FileTierPartitionState {
    private FileTierPartitionState() {
    }

    public static Optional<Header> readHeader(CheckedFileIO file) throws IOException {
        Optional<ByteBuffer> frame = file.readFrame(0);
        if (frame.isEmpty()) {
            return Optional.empty();
        }
        ByteBuffer payload = frame.get();
        // Taken from the payload actually read, not assumed: version 0 has 2 + 16 = 18 payload
        // bytes, so entries begin at 26.
        int size = payload.remaining() + CheckedFileIO.FRAME_OVERHEAD;
        return Optional.of(new Header(payload.getShort(), new UUID(payload.getLong(), payload.getLong()), size));
    }

    /** The entries after the header, or empty when the file has no header or no entry. */
    public static Optional<FileTierPartitionIterator> iterator(TopicPartition topicPartition, CheckedFileIO file) throws IOException {
        Optional<Header> header = readHeader(file);
        if (header.isEmpty()) {
            return Optional.empty();
        }
        // The topic id comes from the file, not from the caller's TopicPartition.
        TopicIdPartition topicIdPartition = new TopicIdPartition(topicPartition.topic(), header.get().topicId(), topicPartition.partition());
        FileTierPartitionIterator iterator = iterator(topicIdPartition, file, header.get().size());
        // hasNext already reads the first entry, so a header-only file gives empty and a corrupt
        // first entry throws here; the frame stays buffered for the first next.
        return iterator.hasNext() ? Optional.of(iterator) : Optional.empty();
    }

    /** The entries from the given position on, which must be where a frame begins. */
    public static FileTierPartitionIterator iterator(TopicIdPartition topicIdPartition, CheckedFileIO file, long position) {
        // Nothing checks the position; readFrame takes whatever four bytes lie there as a length.
        return new FileTierPartitionIterator(topicIdPartition, file, position);
    }
}
