/*
 * Serializes a topic id header and segment metadata entries into the framed binary layout of a
 * tier state file, then writes the bytes in one call. Every record goes through frame, which
 * prefixes the record's length and appends a CRC32C of its bytes. The single 4096-byte buffer
 * bounds how much one call can write.
 */
package kafka.tier.state;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32C;

import io.confluent.kafka.storage.tier.domain.TierObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.FragmentDescriptionWrapper;

/** Writes tier state files by the layout that FileTierPartitionState documents. */
public final class TierStateFiles {
    private TierStateFiles() {
    }

    public static void write(Path file, UUID topicId, TierObjectMetadata... entries) {
        ByteBuffer out = ByteBuffer.allocate(4096);
        // The header payload is a short 0 followed by the topic id's most and least significant
        // bits.
        frame(out, ByteBuffer.allocate(18).putShort((short) 0).putLong(topicId.getMostSignificantBits())
            .putLong(topicId.getLeastSignificantBits()));
        for (TierObjectMetadata entry : entries) {
            List<FragmentDescriptionWrapper> layout = entry.segmentAndMetadataLayout()
                .map(l -> l.fragmentDescriptionsList()).orElse(List.of());
            ByteBuffer payload = ByteBuffer.allocate(28 + 2 * layout.size())
                .putLong(entry.objectId().getMostSignificantBits()).putLong(entry.objectId().getLeastSignificantBits())
                .put((byte) entry.state().ordinal())
                .putLong(entry.baseOffset())
                .put((byte) ((entry.hasAbortedTxns() ? 1 : 0) | (entry.hasProducerState() ? 2 : 0) | (entry.hasEpochState() ? 4 : 0)))
                .put((byte) (entry.segmentAndMetadataLayout().isPresent() ? layout.size() : -1));
            // Each fragment description takes two bytes: the fragment type ordinal, then the
            // object type ordinal.
            layout.forEach(d -> payload.put((byte) d.fragmentType().ordinal()).put((byte) d.objectType().ordinal()));
            frame(out, payload);
        }
        try {
            Files.write(file, java.util.Arrays.copyOf(out.array(), out.position()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void frame(ByteBuffer out, ByteBuffer payload) {
        // Flipping limits the payload to the bytes put into it, so spare capacity is neither
        // checksummed nor written.
        payload.flip();
        CRC32C crc = new CRC32C();
        // The CRC reads a duplicate, so the payload's position stays at 0 for the put that
        // follows.
        crc.update(payload.duplicate());
        out.putInt(payload.remaining()).put(payload).putInt((int) crc.getValue());
    }
}
