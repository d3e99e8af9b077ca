/*
 * Checks the key-value stream entry and change metadata records in binary form and through their
 * JSON converters. Version 0 carries key and value as strings, and version 1 carries them as byte
 * arrays. Each record is written at its version and read back. A field from the other version is
 * refused at write time. A missing mandatory JSON field is reported by name.
 */
package org.apache.kafka.common.metadata;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;

import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.ByteBufferAccessor;
import org.apache.kafka.common.protocol.ObjectSerializationCache;
import org.apache.kafka.common.protocol.Readable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfluentKeyValueStreamRecordsTest {
    private static final byte[] KEY = "k1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] VALUE = "v1".getBytes(StandardCharsets.UTF_8);

    /**
     * Sizes the buffer with the same serialization cache that write then uses; an exact fit shows
     * that size and write agree.
     */
    private static ByteBuffer write(ApiMessage message, short version) {
        ObjectSerializationCache cache = new ObjectSerializationCache();
        ByteBuffer buffer = ByteBuffer.allocate(message.size(cache, version));
        message.write(new ByteBufferAccessor(buffer), cache, version);
        assertFalse(buffer.hasRemaining(), "size and write disagree");
        // Flipping the buffer sets it up for reading from the start.
        return buffer.flip();
    }

    /** Writes v0 at version 0 and v1 at version 1, and reads each back whole. */
    private static <T extends ApiMessage> void assertWrittenAndReadBack(T v0, T v1, BiFunction<Readable, Short, T> reader) {
        for (short version = 0; version <= 1; version++) {
            T record = version == 0 ? v0 : v1;
            ByteBuffer buffer = write(record, version);
            // The reader must consume every byte; leftover bytes would mean read and write
            // disagree on the layout.
            assertEquals(record, reader.apply(new ByteBufferAccessor(buffer), version));
            assertFalse(buffer.hasRemaining());
        }
    }

    @Test
    void entryRecordIsWrittenAndReadBackAtBothVersions() {
        // Version 0 sets key and value as strings, version 1 as bytes, so each version's own
        // fields are exercised.
        assertWrittenAndReadBack(
            new ConfluentKeyValueStreamEntryRecord().setType((short) 3).setEntryKey("key").setEntryValue("value"),
            new ConfluentKeyValueStreamEntryRecord().setType((short) 3).setEntryKeyBytes(KEY).setEntryValueBytes(VALUE),
            ConfluentKeyValueStreamEntryRecord::new);
    }

    @Test
    void changeRecordIsWrittenAndReadBackAtBothVersions() {
        assertWrittenAndReadBack(
            new ConfluentKeyValueStreamChangeRecord()
                .setType((short) 1).setPartition((short) 4).setOffset(42L).setEntryKey("key").setEntryValue("value"),
            new ConfluentKeyValueStreamChangeRecord()
                .setType((short) 1).setPartition((short) 4).setOffset(42L).setEntryKeyBytes(KEY).setEntryValueBytes(VALUE),
            ConfluentKeyValueStreamChangeRecord::new);
    }

    @Test
    void fieldOfTheOtherVersionIsRefused() {
        // Each write sets a field the given version lacks, strings at version 1 or bytes at
        // version 0, and fails with UnsupportedVersionException.
        assertThrows(UnsupportedVersionException.class,
            () -> write(new ConfluentKeyValueStreamEntryRecord().setEntryKey("key"), (short) 1));
        assertThrows(UnsupportedVersionException.class,
            () -> write(new ConfluentKeyValueStreamEntryRecord().setEntryValueBytes(VALUE), (short) 0));
        assertThrows(UnsupportedVersionException.class,
            () -> write(new ConfluentKeyValueStreamChangeRecord().setEntryValue("value"), (short) 1));
        assertThrows(UnsupportedVersionException.class,
            () -> write(new ConfluentKeyValueStreamChangeRecord().setEntryKeyBytes(KEY), (short) 0));
    }

    @Test
    void recordsGoToJsonAndBack() {
        // Byte fields round-trip through JSON at version 1 and string fields at version 0.
        ConfluentKeyValueStreamEntryRecord entry = new ConfluentKeyValueStreamEntryRecord()
            .setType((short) 2).setEntryKeyBytes(KEY).setEntryValueBytes(VALUE);
        assertEquals(entry, ConfluentKeyValueStreamEntryRecordJsonConverter.read(
            ConfluentKeyValueStreamEntryRecordJsonConverter.write(entry, (short) 1), (short) 1));
        ConfluentKeyValueStreamChangeRecord change = new ConfluentKeyValueStreamChangeRecord()
            .setType((short) 2).setPartition((short) 7).setOffset(99L).setEntryKey("key").setEntryValue("value");
        assertEquals(change, ConfluentKeyValueStreamChangeRecordJsonConverter.read(
            ConfluentKeyValueStreamChangeRecordJsonConverter.write(change, (short) 0), (short) 0));
    }

    @Test
    void missingMandatoryJsonFieldIsReported() {
        // A default entry is written at version 0 and entryValue is removed from the tree; the
        // read then fails naming that field in quotes.
        ObjectNode entry = (ObjectNode) ConfluentKeyValueStreamEntryRecordJsonConverter.write(
            new ConfluentKeyValueStreamEntryRecord(), (short) 0);
        entry.remove("entryValue");
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> ConfluentKeyValueStreamEntryRecordJsonConverter.read(entry, (short) 0));
        assertTrue(e.getMessage().contains("'entryValue'"), e.getMessage());
        // The change record behaves the same way for a missing offset at version 1.
        ObjectNode change = (ObjectNode) ConfluentKeyValueStreamChangeRecordJsonConverter.write(
            new ConfluentKeyValueStreamChangeRecord(), (short) 1);
        change.remove("offset");
        e = assertThrows(RuntimeException.class,
            () -> ConfluentKeyValueStreamChangeRecordJsonConverter.read(change, (short) 1));
        assertTrue(e.getMessage().contains("'offset'"), e.getMessage());
    }
}
