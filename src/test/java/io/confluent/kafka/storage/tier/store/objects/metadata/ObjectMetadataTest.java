/*
 * Checks how a completed segment's metadata maps fragments to object keys. Present fragments sit
 * under one directory named by the base64 object id. Fragments the metadata lacks get no location.
 * The base64 id decodes back to the original UUID.
 */
package io.confluent.kafka.storage.tier.store.objects.metadata;

import java.util.Optional;
import java.util.UUID;

import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.domain.TierObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ObjectMetadataTest {
    @Test
    void segmentObjectsShareOneDirectoryAndLackWhatWasNotUploaded() {
        UUID objectId = UUID.randomUUID();
        ObjectMetadata metadata = new ObjectMetadata(new TierObjectMetadata(
            new TopicIdPartition("orders", UUID.randomUUID(), 0), objectId,
            TierObjectMetadata.State.SEGMENT_UPLOAD_COMPLETE, 0L, false, false, true, Optional.empty()));
        // The metadata does not mark producer state or a transaction index as present, so no
        // location exists for them, whatever the prefix.
        assertEquals(Optional.empty(), metadata.toFragmentLocation("", FragmentType.PRODUCER_STATE));
        assertEquals(Optional.empty(), metadata.toFragmentLocation("", FragmentType.TRANSACTION_INDEX));
        String segment = metadata.toFragmentLocation("prefix/", FragmentType.SEGMENT).get().objectPath();
        // The directory is the key up to its last slash, and every present fragment must share it.
        String directory = segment.substring(0, segment.lastIndexOf('/'));
        assertTrue(directory.startsWith("prefix/") && directory.endsWith("/" + metadata.objectIdAsBase64()), directory);
        for (FragmentType fragment : new FragmentType[] {FragmentType.SEGMENT, FragmentType.OFFSET_INDEX,
                FragmentType.TIMESTAMP_INDEX, FragmentType.EPOCH_STATE}) {
            String key = metadata.toFragmentLocation("prefix/", fragment).get().objectPath();
            assertEquals(directory, key.substring(0, key.lastIndexOf('/')));
            // Each key ends with the suffix of the ObjectType constant that has the fragment's
            // name, so a SEGMENT key ends in "." plus ObjectType.SEGMENT.suffix().
            assertTrue(key.endsWith("." + ObjectType.valueOf(fragment.name()).suffix()), key);
        }
        assertEquals(objectId, ObjectStoreMetadata.uuidFromBase64(metadata.objectIdAsBase64()));
    }
}
