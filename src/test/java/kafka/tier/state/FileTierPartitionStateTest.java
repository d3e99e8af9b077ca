/*
 * Writes tier state files with TierStateFiles and reads them back through FileTierPartitionState.
 * It covers the header, entries in write order, the empty and header-only cases and a corrupted
 * entry. Each test opens the file with CheckedFileIO and closes it through try-with-resources. The
 * two iterator entry points differ: one reads the header itself and returns an Optional, the other
 * starts at a position the caller gives.
 */
package kafka.tier.state;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import io.confluent.kafka.storage.checksum.CheckedFileIO;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.domain.TierObjectMetadata;
import io.confluent.kafka.storage.tier.domain.TierObjectMetadata.State;
import io.confluent.kafka.storage.tier.state.Header;
import io.confluent.kafka.storage.tier.store.objects.FragmentDescriptionWrapper;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.SegmentAndMetadataLayout;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileTierPartitionStateTest {
    private static final UUID TOPIC_ID = UUID.randomUUID();
    private static final TopicIdPartition PARTITION = new TopicIdPartition("orders", TOPIC_ID, 3);
    private static final TierObjectMetadata COMPLETE = new TierObjectMetadata(PARTITION, UUID.randomUUID(),
        State.SEGMENT_UPLOAD_COMPLETE, 0L, false, true, true, Optional.empty());
    /**
     * Unlike COMPLETE, this entry has a two-fragment layout, another state, a nonzero base offset
     * and other flag values, so both layout encodings are read back.
     */
    private static final TierObjectMetadata WITH_LAYOUT = new TierObjectMetadata(PARTITION, UUID.randomUUID(),
        State.SEGMENT_DELETE_INITIATE, 100L, true, false, true, Optional.of(new SegmentAndMetadataLayout(List.of(
            new FragmentDescriptionWrapper(FragmentType.SEGMENT, ObjectType.SEGMENT),
            new FragmentDescriptionWrapper(FragmentType.OFFSET_INDEX, ObjectType.OFFSET_INDEX)))));

    @TempDir
    Path dir;

    /**
     * Drains the iterator in order; an IOException from hasNext or next propagates to the caller.
     */
    private static List<TierObjectMetadata> readAll(FileTierPartitionIterator iterator) throws IOException {
        List<TierObjectMetadata> entries = new ArrayList<>();
        while (iterator.hasNext()) {
            entries.add(iterator.next());
        }
        return entries;
    }

    @Test
    void headerAndEntriesAreReadBackInOrderThroughBothIterators() throws IOException {
        Path file = dir.resolve("00000000000000000000.tierstate");
        TierStateFiles.write(file, TOPIC_ID, COMPLETE, WITH_LAYOUT);
        try (CheckedFileIO io = CheckedFileIO.open(file, StandardOpenOption.READ)) {
            Header header = FileTierPartitionState.readHeader(io).get();
            assertEquals(TOPIC_ID, header.topicId());
            assertEquals(List.of(COMPLETE, WITH_LAYOUT),
                readAll(FileTierPartitionState.iterator(new TopicPartition("orders", 3), io).get()));
            assertEquals(List.of(COMPLETE, WITH_LAYOUT),
                readAll(FileTierPartitionState.iterator(PARTITION, io, header.size())));
        }
    }

    @Test
    void emptyFileHasNoHeaderAndHeaderAloneHasNoIterator() throws IOException {
        Path empty = Files.createFile(dir.resolve("empty.tierstate"));
        Path headerOnly = dir.resolve("header.tierstate");
        // Written with no entries, so the file holds only the framed header.
        TierStateFiles.write(headerOnly, TOPIC_ID);
        try (CheckedFileIO io = CheckedFileIO.open(empty, StandardOpenOption.READ)) {
            assertEquals(Optional.empty(), FileTierPartitionState.readHeader(io));
            assertEquals(Optional.empty(), FileTierPartitionState.iterator(new TopicPartition("orders", 3), io));
        }
        try (CheckedFileIO io = CheckedFileIO.open(headerOnly, StandardOpenOption.READ)) {
            assertTrue(FileTierPartitionState.readHeader(io).isPresent());
            // A header with no entries after it still yields no iterator.
            assertEquals(Optional.empty(), FileTierPartitionState.iterator(new TopicPartition("orders", 3), io));
        }
    }

    @Test
    void flippedByteInAnEntryIsRefused() throws IOException {
        Path file = dir.resolve("bad.tierstate");
        TierStateFiles.write(file, TOPIC_ID, COMPLETE);
        byte[] bytes = Files.readAllBytes(file);
        // The header payload is 18 bytes (a short plus the topic id's two longs), and the frame's
        // length and checksum are added, so the first entry frame starts at this offset.
        int headerSize = 18 + CheckedFileIO.FRAME_OVERHEAD;
        // Flipping one bit 10 bytes into the first entry frame makes that frame's checksum fail.
        bytes[headerSize + 10] ^= 1;
        Files.write(file, bytes);
        try (CheckedFileIO io = CheckedFileIO.open(file, StandardOpenOption.READ)) {
            FileTierPartitionIterator iterator = FileTierPartitionState.iterator(PARTITION, io, headerSize);
            // The corruption surfaces as soon as hasNext reads the frame, and the message names
            // the file and the frame's starting position.
            IOException e = assertThrows(IOException.class, iterator::hasNext);
            assertTrue(e.getMessage().contains(file.toString()) && e.getMessage().contains("position " + headerSize), e.getMessage());
        }
    }
}
