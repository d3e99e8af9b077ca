/*
 * Walks the frames of a tier state file from a start position, decoding each entry into a
 * TierObjectMetadata. hasNext reads one frame ahead, keeps it in next and moves position past it;
 * next takes that buffered payload and decodes it. Repeated hasNext calls therefore never skip an
 * entry. Fields are decoded in the order FileTierPartitionState documents, and the CheckedFileIO
 * stays the caller's to close.
 */
package kafka.tier.state;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import io.confluent.kafka.storage.checksum.CheckedFileIO;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.domain.TierObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.FragmentDescriptionWrapper;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.SegmentAndMetadataLayout;

/** The entries of a tier state file in file order (layout: {@link FileTierPartitionState}). */
public final class FileTierPartitionIterator {
    private final TopicIdPartition topicIdPartition;
    private final CheckedFileIO file;
    private long position;
    /**
     * Null when no frame is buffered; set by hasNext, cleared by next.
     */
    private ByteBuffer next;

    FileTierPartitionIterator(TopicIdPartition topicIdPartition, CheckedFileIO file, long position) {
        this.topicIdPartition = topicIdPartition;
        this.file = file;
        this.position = position;
    }

    public boolean hasNext() throws IOException {
        if (next == null) {
            Optional<ByteBuffer> frame = file.readFrame(position);
            if (frame.isEmpty()) {
                return false;
            }
            next = frame.get();
            // A 30-byte payload moves the position 38 bytes, to where the next frame begins.
            position += next.remaining() + CheckedFileIO.FRAME_OVERHEAD;
        }
        return true;
    }

    public TierObjectMetadata next() throws IOException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ByteBuffer entry = next;
        next = null;
        // Arguments are evaluated left to right, so the first long read is the most significant
        // half.
        UUID objectId = new UUID(entry.getLong(), entry.getLong());
        // The byte is an ordinal; one outside the enum throws ArrayIndexOutOfBoundsException.
        TierObjectMetadata.State state = TierObjectMetadata.State.values()[entry.get()];
        long baseOffset = entry.getLong();
        byte flags = entry.get();
        byte layoutCount = entry.get();
        Optional<SegmentAndMetadataLayout> layout = Optional.empty();
        // Negative means no layout; 0 means an empty layout, which is not the same, since
        // ObjectMetadata then finds no fragment at all.
        if (layoutCount >= 0) {
            List<FragmentDescriptionWrapper> descriptions = new ArrayList<>(layoutCount);
            for (int i = 0; i < layoutCount; i++) {
                descriptions.add(new FragmentDescriptionWrapper(FragmentType.values()[entry.get()], ObjectType.values()[entry.get()]));
            }
            layout = Optional.of(new SegmentAndMetadataLayout(descriptions));
        }
        return new TierObjectMetadata(topicIdPartition, objectId, state, baseOffset,
            (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, layout);
    }
}
